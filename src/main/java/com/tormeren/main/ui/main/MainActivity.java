/*
 * Adds MainFragment once and finishes when an ExitAppEvent arrives through HermesEventBus.
 */
package com.tormeren.main.ui.main;


import android.app.Activity;
import android.os.Bundle;

import com.tormeren.data.event.ExitAppEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * The launcher: hosts MainFragment, whose toolbar becomes the action bar. Closes on ExitAppEvent.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the FragmentManager restores the fragment it held, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, MainFragment.newInstance()).commit();
        }
        HermesEventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering matches the register in onCreate, so the bus stops holding and calling a
        // finished activity.
        HermesEventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ExitAppEvent event) {
        finish();
    }
}
