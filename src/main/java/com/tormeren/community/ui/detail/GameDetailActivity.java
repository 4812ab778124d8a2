/*
 * Hosts the game's community page in the activity's content area and passes it the
 * CommunityGameCat from the "game_cat" extra.
 */
package com.tormeren.community.ui.detail;

import android.app.Activity;
import android.os.Bundle;

import com.tormeren.data.bean.CommunityGameCat;

/**
 * Routed at "/community/game_detail": a game's community page for extra game_cat.
 */
public class GameDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            CommunityGameCat gameCat = (CommunityGameCat) getIntent().getSerializableExtra("game_cat");
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, GameDetailFragment.newInstance(gameCat)).commit();
        }
    }
}
