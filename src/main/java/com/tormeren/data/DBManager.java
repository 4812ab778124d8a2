/*
 * Holds the app-wide ObjectBox store behind an eagerly created singleton and queries the stored
 * GameBean rows. One lookup matches an exact package name through the GameBean_ property. The
 * other reads all rows and filters them in memory by the installed flag and a package-name prefix.
 */
package com.tormeren.data;

import com.tormeren.data.bean.GameBean;
import com.tormeren.data.bean.GameBean_;

import java.util.ArrayList;
import java.util.List;

import io.objectbox.BoxStore;

/**
 * The app's database: the games downloaded through it.
 */
public class DBManager {

    private static final DBManager INSTANCE = new DBManager();

    private final BoxStore boxStore = new BoxStore();

    public static DBManager getInstance() {
        return INSTANCE;
    }

    public BoxStore getBoxStore() {
        return boxStore;
    }

    public GameBean getInstalledGameBean(String packageName) {
        // Returns the first row with exactly this package name, whatever its installed flag, or
        // null when there is none.
        return boxStore.boxFor(GameBean.class).query().equal(GameBean_.packageName, packageName).build().findFirst();
    }

    /**
     * The installed games of a package and its channel builds (packages starting with its name).
     */
    public List<GameBean> getGameChannelBeansWithPrefix(String packageName) {
        List<GameBean> games = new ArrayList<>();
        // This is a plain startsWith test: "com.game" matches "com.game.channel" and also
        // "com.gamex". Rows with a null package name are skipped.
        for (GameBean game : boxStore.boxFor(GameBean.class).getAll()) {
            if (game.installed && game.packageName != null && game.packageName.startsWith(packageName)) {
                games.add(game);
            }
        }
        return games;
    }
}
