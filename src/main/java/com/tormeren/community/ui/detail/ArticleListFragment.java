/*
 * Builds a feed fragment whose arguments carry the list type, category type and category id.
 * CommunityPresenter reads these through getArguments, so every page this fragment requests is
 * narrowed to that category.
 */
package com.tormeren.community.ui.detail;

import android.os.Bundle;

import com.tormeren.community.ui.main.CommunityMainFragment;

/**
 * The feed narrowed to one game's category, shown inside the game detail page.
 */
public class ArticleListFragment extends CommunityMainFragment {

    public static ArticleListFragment newInstance(int listType, int catType, int catId) {
        ArticleListFragment fragment = new ArticleListFragment();
        Bundle args = new Bundle();
        // These keys must match the ones CommunityPresenter.arg looks up. A key that is left out
        // is sent as null rather than as 0.
        args.putInt("list_type", listType);
        args.putInt("cat_type", catType);
        args.putInt("cat_id", catId);
        fragment.setArguments(args);
        return fragment;
    }
}
