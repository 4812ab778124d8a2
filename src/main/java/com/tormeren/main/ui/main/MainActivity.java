package com.tormeren.main.ui.main;

import com.tormeren.main.R;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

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
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.fl_content);
        setContentView(content);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.fl_content, MainFragment.newInstance()).commit();
        }
        HermesEventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        HermesEventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ExitAppEvent event) {
        finish();
    }
}
