/*
 * Shows a centered TextView with the title string resource passed to newInstance.
 */
package com.tormeren.main.ui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A main-pager page that the app has no screen for: it shows the page's title.
 */
public class PlainPageFragment extends Fragment {

    public static PlainPageFragment newInstance(int titleRes) {
        PlainPageFragment fragment = new PlainPageFragment();
        Bundle args = new Bundle();
        // The title goes into the arguments Bundle, which the framework keeps across recreation; a
        // field would be lost.
        args.putInt("title", titleRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        text.setGravity(Gravity.CENTER);
        // Arguments are set only by newInstance, so that is the way to create this page.
        text.setText(getArguments().getInt("title"));
        return text;
    }
}
