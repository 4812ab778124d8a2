/*
 * Lists apps that have a launcher activity and are neither this app nor already a local game, and
 * on a tap asks FileDownloader for that package's configs. Package names and labels go into two
 * parallel lists in the same order, so a row's position indexes its package directly.
 */
package com.tormeren.main.ui.game_local;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tormeren.base.common.ToastUtils;
import com.tormeren.base.util.RxUtils;
import com.tormeren.data.bean.CFGEntityList;
import com.tormeren.data.bean.LocalGameBean;
import com.tormeren.download.FileDownloader;
import com.tormeren.main.R;
import com.tormeren.net.FileDownloadObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks an installed app to map. A picked game gets the server's configs as its own, which puts it
 * in the local game list; the device page closes this dialog when its list changes.
 */
public class GameLocalDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PackageManager pm = getActivity().getPackageManager();
        // Packages that already have configs are left out of the list.
        List<String> localGames = new ArrayList<>();
        for (LocalGameBean game : FileDownloader.loadLocalGames()) {
            localGames.add(game.packageName);
        }
        List<String> packages = new ArrayList<>();
        List<CharSequence> names = new ArrayList<>();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // An app with several launcher activities appears here once per activity, hence the
        // duplicate check.
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String packageName = info.activityInfo.packageName;
            if (!packageName.equals(getActivity().getPackageName()) && !localGames.contains(packageName)
                    && !packages.contains(packageName)) {
                packages.add(packageName);
                names.add(info.loadLabel(pm));
            }
        }
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        // The position indexes names, and it matches packages because both lists grow together.
        listView.setOnItemClickListener((parent, view, position, id) -> addGame(packages.get(position)));
        // Tapping a row leaves the dialog open; the negative button only dismisses it.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.add_game)
                .setView(listView)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Games run in landscape, so the configs are asked for the landscape screen size.
     */
    private void addGame(String packageName) {
        // The width is the larger side and the height the smaller: a 1080 by 2340 portrait screen
        // asks for 2340 by 1080.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The message is read before the request, so the error callback needs no fragment
        // resources when the request ends.
        String failed = getString(R.string.no_config_read);
        FileDownloader.loadConfigList(packageName, Math.max(metrics.widthPixels, metrics.heightPixels),
                Math.min(metrics.widthPixels, metrics.heightPixels), false)
                .compose(RxUtils.applyIo2MainSchedulers())
                .subscribe(new FileDownloadObserver<CFGEntityList>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        ToastUtils.show(failed);
                    }
                });
    }
}
