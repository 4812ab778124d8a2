/*
 * Base of the single-page screens. It builds a content frame with the id fl_content, puts the
 * subclass's fragment in it, and offers each back press to that fragment before the activity
 * handles it.
 */
package com.tormeren.device_manager.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.tormeren.base.common.BaseFragment;
import com.tormeren.device_manager.R;

/**
 * A screen that hosts one page; the back key goes to the page first.
 */
public abstract class FragmentHostActivity extends Activity {

    /**
     * Called only on first creation. After recreation the fragment manager restores the existing
     * page.
     */
    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        // The id lets the page be added, found and replaced later. Subclasses swap pages inside
        // this frame.
        content.setId(R.id.fl_content);
        setContentView(content);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.fl_content, createFragment()).commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment page = getFragmentManager().findFragmentById(R.id.fl_content);
        // Only a BaseFragment that returns true consumes the press. Any other page, or a false
        // return, falls through to the activity, which pops the back stack or finishes.
        if (!(page instanceof BaseFragment && ((BaseFragment) page).onBackPressed())) {
            super.onBackPressed();
        }
    }
}
