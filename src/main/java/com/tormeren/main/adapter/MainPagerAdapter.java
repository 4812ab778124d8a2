/*
 * Supplies the main screen's fragments by position; the count of 5 and the switch must agree.
 * FragmentPagerAdapter calls getItem only for a position whose fragment the FragmentManager does
 * not already hold, so each page is built once and then kept.
 */
package com.tormeren.main.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.tormeren.community.ui.main.CommunityMainFragment;
import com.tormeren.data.bean.GameCatEntity;
import com.tormeren.main.R;
import com.tormeren.main.ui.main.DeviceManagerFragment;
import com.tormeren.main.ui.main.GameCatDetailFragment;
import com.tormeren.main.ui.main.PlainPageFragment;

/**
 * The five pages of the main screen: 0 recommend, 1 games (of category 1), 2 device, 3 community,
 * 4 account.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return PlainPageFragment.newInstance(R.string.feizhi_game_recommend);
            case 1:
                // A new entity is built each time this page is created, and only its id is set.
                GameCatEntity games = new GameCatEntity();
                games.id = 1;
                return GameCatDetailFragment.newInstance(games);
            case 2:
                return DeviceManagerFragment.newInstance();
            case 3:
                return CommunityMainFragment.newInstance();
            // Position 4, and any larger one, gives the account page.
            default:
                return PlainPageFragment.newInstance(R.string.home_account);
        }
    }

    @Override
    public int getCount() {
        return 5;
    }
}
