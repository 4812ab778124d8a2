/*
 * Shows a shared config article as plain text, opened through start() with the article bean as the
 * "article" extra. The screen is one TextView with the title and author on separate lines, and
 * then the game and model names when the article carries config info.
 */
package com.tormeren.community.ui.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.tormeren.data.bean.ArticleList;

/**
 * A config article: its title, author, game and gamepad model.
 */
public class ConfigViewActivity extends Activity {

    /**
     * The bean can go in the Intent because ArticleBean is Serializable through BaseCommunityBean,
     * and so are its nested image and config beans. The "article" key must match the one onCreate
     * reads.
     */
    public static void start(Context context, ArticleList.ArticleBean article) {
        context.startActivity(new Intent(context, ConfigViewActivity.class).putExtra("article", article));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArticleList.ArticleBean article = (ArticleList.ArticleBean) getIntent().getSerializableExtra("article");
        setTitle(article.getTitle());
        TextView text = new TextView(this);
        // For an article with config info the text reads title, author, game name and model name,
        // one per line. Without config info it stops after the author.
        StringBuilder info = new StringBuilder(article.getTitle()).append('\n').append(article.getAuthor());
        if (article.getCfg_info() != null) {
            info.append('\n').append(article.getCfg_info().getGame_name())
                    .append('\n').append(article.getCfg_info().getModel_name());
        }
        text.setText(info);
        setContentView(text);
    }
}
