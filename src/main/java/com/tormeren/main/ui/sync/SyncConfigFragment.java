/*
 * Lists the games found on the device in a horizontal strip and, for the chosen game, shows its
 * local configs and its cloud configs as two sections, with only one section expanded at a time.
 * View setup builds three adapters, binds the click handlers and asks for storage permission,
 * after which the presenter loads games. The presenter answers through the SyncConfigView
 * callbacks, which subscribe to the Observables it hands back, bound to the fragment's lifecycle.
 * Batch uploads and downloads work one position at a time: a queue of list positions is filled,
 * each confirm or callback takes the head, and the next callback takes the following one until the
 * queue is empty. The packageName field holds the current game and is passed to most presenter
 * calls. In share mode the edit controls are hidden, and choosing a config ends the activity with
 * that config as its result.
 */
package com.tormeren.main.ui.sync;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.tormeren.base.common.BaseFragment;
import com.tormeren.base.common.ToastUtils;
import com.tormeren.base.widget.dialog.ConfirmDialogBuilder;
import com.tormeren.data.bean.CloudConfigBean;
import com.tormeren.data.bean.ConfigShareResult;
import com.tormeren.data.bean.ConfigUploadBean;
import com.tormeren.data.bean.EntitySimpleConfig;
import com.tormeren.data.bean.LocalGameBean;
import com.tormeren.main.R;
import com.tormeren.main.ui.sync.presenter.SyncConfigPresenter;
import com.tormeren.main.ui.sync.presenter.contract.SyncConfigView;
import com.tormeren.main.view.RenameDialog;
import com.tormeren.net.BaseResponse;
import com.tormeren.net.BaseResponseObserver;
import com.tormeren.net.FileDownloadObserver;
import com.google.common.base.Joiner;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SyncConfigFragment extends BaseFragment implements SyncConfigView {
    private RecyclerView gameList;
    private LinearLayout cloudConfigLayout;
    private LinearLayout cloudDetailLayout;
    private TextView cloudEditButton;
    private RecyclerView cloudConfigList;
    private LinearLayout localConfigLayout;
    private LinearLayout localDetailLayout;
    private TextView localEditButton;
    private RecyclerView localConfigList;

    private SyncConfigPresenter presenter;

    private LocalGameConfigSmallAdapter gameAdapter;
    private LocalGameConfigAdapter localConfigAdapter;
    private CloudGameConfigAdapter cloudConfigAdapter;

    /**
     * Index of the highlighted row in the game strip, or -1 while none is highlighted;
     * onGameItemClick reads it to unmark the previous row.
     */
    private int selectedGamePosition = -1;
    private LinearLayout cloudEditBar;
    private TextView cloudDownloadButton;
    private TextView cloudRemoveButton;
    private LinearLayout localEditBar;
    private TextView localUploadButton;
    private TextView localRemoveButton;

    /**
     * Mirrors the edit state last sent to presenter.setCloudEditMode and setLocalEditMode; the
     * edit buttons toggle these, and game changes and finished operations reset them.
     */
    private boolean cloudEditMode = false;
    private boolean localEditMode = false;

    /**
     * Positions ticked in each list through onItemChecked; being sets, a position ticked twice is
     * stored once, and passing an int to remove() autoboxes so it removes by value.
     */
    private HashSet<Integer> selectedLocalPositions = new HashSet<>();
    private HashSet<Integer> selectedCloudPositions = new HashSet<>();
    /**
     * These flags decide whether tapping a collapsed section header expands that section's list or
     * only shows an "empty" toast.
     */
    private boolean hasLocalConfigs = false;
    private boolean hasCloudConfigs = false;
    private RxPermissions rxPermissions;

    private boolean shareMode = false;

    /**
     * The flag is stored under the same key that onViewCreated reads back into shareMode.
     */
    public static SyncConfigFragment newInstance(boolean share) {
        SyncConfigFragment fragment = new SyncConfigFragment();
        Bundle args = new Bundle();
        args.putBoolean("sync_config_share", share);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stays empty until a game is selected; presenter loads, downloads, deletes, renames and the
     * share result all use it as the current game.
     */
    private String packageName = "";

    @Override
    protected int getLayoutId() {
        return R.layout.main_layout_fragment_sync_config;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are absent when the fragment is not made through newInstance, and shareMode
        // then stays false.
        Bundle bundle = getArguments();
        if (bundle != null) {
            shareMode = bundle.getBoolean("sync_config_share", false);
        }

        rxPermissions = new RxPermissions(this);

        initTitleBar(view);
        titleView.setText(R.string.config_cloud_sync);
        presenter = new SyncConfigPresenter(this);

        gameList = findView(R.id.rv_content);
        cloudEditBar = findView(R.id.ll_edit_cloud);
        cloudDownloadButton = findView(R.id.tv_cloud_down);
        cloudRemoveButton = findView(R.id.tv_cloud_remove);
        localEditBar = findView(R.id.ll_edit_local);
        localUploadButton = findView(R.id.tv_local_upload);
        localRemoveButton = findView(R.id.tv_local_remove);

        cloudConfigLayout = findView(R.id.ll_cloud_config);
        cloudDetailLayout = findView(R.id.ll_cloud_config_detail);
        cloudEditButton = findView(R.id.tv_cloud_edit);
        cloudConfigList = findView(R.id.rv_cloud_config);

        localConfigLayout = findView(R.id.ll_local_config);
        localDetailLayout = findView(R.id.ll_local_config_detail);
        localEditButton = findView(R.id.tv_local_edit);
        localConfigList = findView(R.id.rv_local_config);

        // Games scroll sideways, while both config lists below are vertical with dividers.
        gameList.setLayoutManager(new LinearLayoutManager(getHostContext(), LinearLayoutManager.HORIZONTAL, false));
        gameList.setHasFixedSize(true);
        gameAdapter = new LocalGameConfigSmallAdapter();
        gameList.setAdapter(gameAdapter);
        gameAdapter.setOnItemClickListener((adapter, view1, position) -> onGameItemClick(adapter, view1, position));

        localConfigAdapter = new LocalGameConfigAdapter(false, shareMode);
        localConfigList.setLayoutManager(new LinearLayoutManager(getHostContext()));
        localConfigList.addItemDecoration(new DividerItemDecoration(getHostContext(), DividerItemDecoration.VERTICAL));
        localConfigList.setHasFixedSize(true);
        localConfigList.setAdapter(localConfigAdapter);
        localConfigAdapter.setOnItemChildClickListener((adapter, view1, position) -> onLocalConfigChildClick(adapter, view1, position));
        // Local rows report ticks into selectedLocalPositions; the share action goes straight to
        // presenter.uploadConfig with no dialog, and in share mode onUploadConfigReady then passes
        // the prepared bean to presenter.shareConfig.
        localConfigAdapter.setOnItemActionListener(new LocalGameConfigAdapter.OnItemActionListener() {
            @Override
            public void onItemChecked(int position, boolean check) {
                if (check) {
                    selectedLocalPositions.add(position);
                } else {
                    selectedLocalPositions.remove(position);
                }
            }

            @Override
            public void onItemShare(int position) {
                presenter.uploadConfig(position);
            }
        });


        cloudConfigAdapter = new CloudGameConfigAdapter(shareMode);
        cloudConfigList.setLayoutManager(new LinearLayoutManager(getHostContext()));
        cloudConfigList.addItemDecoration(new DividerItemDecoration(getHostContext(), DividerItemDecoration.VERTICAL));
        cloudConfigList.setHasFixedSize(true);
        cloudConfigList.setAdapter(cloudConfigAdapter);
        cloudConfigAdapter.setOnItemChildClickListener((adapter, view1, position) -> onCloudConfigChildClick(adapter, view1, position));
        cloudConfigAdapter.setOnItemActionListener(new CloudGameConfigAdapter.OnItemActionListener() {
            @Override
            public void onItemChecked(int position, boolean check) {
                if (check) {
                    selectedCloudPositions.add(position);
                } else {
                    selectedCloudPositions.remove(position);
                }
            }

            // A cloud config already has a server id, so sharing it returns the result right away
            // without any upload.
            @Override
            public void onItemShare(int position) {
                CloudConfigBean bean = cloudConfigAdapter.getData().get(position);
                returnSelectedConfig(String.valueOf(bean.id), bean.title, bean.version);
            }
        });

        bindClickListeners();

        // Asked last so the presenter and all adapters exist before the grant callback loads games
        // into them.
        requestStoragePermission();
    }

    /**
     * Tapping the game that is already highlighted returns early and does not reload its configs.
     */
    private void onGameItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (position == selectedGamePosition) {
            return;
        }

        final LocalGameBean gameBean = (LocalGameBean) adapter.getData().get(position);

        // The old row is unflagged and redrawn before the new one is flagged, so only one game
        // appears highlighted.
        if (selectedGamePosition != -1) {
            ((LocalGameBean) adapter.getData().get(selectedGamePosition)).selected = false;
            adapter.notifyItemChanged(selectedGamePosition);
        }

        gameBean.selected = true;
        adapter.notifyItemChanged(position);
        selectedGamePosition = position;

        onGameSelected(gameBean.packageName);
    }

    /**
     * The three icon ids are checked separately; each one opens its own dialog for this single
     * row.
     */
    private void onLocalConfigChildClick(BaseQuickAdapter adapter, View view, int position) {
        EntitySimpleConfig config = (EntitySimpleConfig) adapter.getData().get(position);
        int id = view.getId();
        if (id == R.id.iv_rename) {
            showRenameDialog(position, config);
        }
        // The single-row upload clears the collected beans and the queue, then queues one
        // position, so it follows the same queued path as a batch upload.
        if (id == R.id.iv_upload_download) {
            uploadBeans.clear();
            localUploadPositions.clear();
            localUploadPositions.add(position);
            showUploadDialog();
        }
        if (id == R.id.iv_delete) {
            showDeleteDialog(false, position);
        }
    }

    private void onCloudConfigChildClick(BaseQuickAdapter adapter, View view, int position) {
        int id = view.getId();
        // Queues just this position so showDownloadDialog and the download chain handle it like a
        // batch of one.
        if (id == R.id.iv_upload_download) {
            cloudDownloadPositions.clear();
            cloudDownloadPositions.add(position);
            showDownloadDialog();
        }

        if (id == R.id.iv_delete) {
            showDeleteDialog(true, position);
        }
    }

    private void bindClickListeners() {
        // Expanding the cloud section collapses the local one: cloud list shown, cloud header
        // hidden, local header shown, local list hidden. The local handler below does the reverse.
        cloudConfigLayout.setOnClickListener(view -> {
            if (hasCloudConfigs) {
                cloudDetailLayout.setVisibility(View.VISIBLE);
                localConfigLayout.setVisibility(View.VISIBLE);
                localDetailLayout.setVisibility(View.GONE);
                cloudConfigLayout.setVisibility(View.GONE);
            } else {
                ToastUtils.show(getString(R.string.no_cloud_config));
            }

        });

        localConfigLayout.setOnClickListener(view -> {
            if (hasLocalConfigs) {
                localConfigLayout.setVisibility(View.GONE);
                cloudDetailLayout.setVisibility(View.GONE);
                localDetailLayout.setVisibility(View.VISIBLE);
                cloudConfigLayout.setVisibility(View.VISIBLE);
            } else {
                ToastUtils.show(getString(R.string.no_local_config));
            }

        });

        // Leaving edit mode drops the ticked positions, so a later download or remove cannot act
        // on ticks from an earlier session.
        cloudEditButton.setOnClickListener(view -> {
            cloudEditMode = !cloudEditMode;
            if (cloudEditMode) {
                cloudEditBar.setVisibility(View.VISIBLE);
                cloudEditButton.setText(R.string.cancel);

                presenter.setCloudEditMode(true);
            } else {
                cloudEditBar.setVisibility(View.GONE);
                cloudEditButton.setText(R.string.edit);

                presenter.setCloudEditMode(false);
                selectedCloudPositions.clear();
            }
        });

        localEditButton.setOnClickListener(view -> {
            localEditMode = !localEditMode;
            if (localEditMode) {
                localEditBar.setVisibility(View.VISIBLE);
                localEditButton.setText(R.string.cancel);

                presenter.setLocalEditMode(true);
            } else {
                localEditBar.setVisibility(View.GONE);
                localEditButton.setText(R.string.edit);

                presenter.setLocalEditMode(false);
                selectedLocalPositions.clear();
            }
        });

        cloudDownloadButton.setOnClickListener(view -> onCloudDownloadClick(view));

        cloudRemoveButton.setOnClickListener(view -> onCloudRemoveClick(view));

        localUploadButton.setOnClickListener(view -> onLocalUploadClick(view));

        localRemoveButton.setOnClickListener(view -> onLocalRemoveClick(view));
    }

    /**
     * The selection is copied into the queue, because the download chain consumes the queue with
     * remove(0) and must leave the set untouched.
     */
    private void onCloudDownloadClick(View view) {
        if (selectedCloudPositions.size() > 0) {
            cloudDownloadPositions.clear();
            cloudDownloadPositions.addAll(selectedCloudPositions);
            showDownloadDialog();
        } else {
            ToastUtils.show(getString(R.string.please_choose_config));
        }
    }

    private void onCloudRemoveClick(View view) {
        if (selectedCloudPositions.size() > 0) {
            // The set becomes an Integer array to fit the varargs of showDeleteDialog.
            Integer[] positions = new Integer[selectedCloudPositions.size()];
            selectedCloudPositions.toArray(positions);
            showDeleteDialog(true, positions);
        } else {
            ToastUtils.show(getString(R.string.please_choose_config));
        }
    }

    private void onLocalUploadClick(View view) {
        if (selectedLocalPositions.size() > 0) {
            uploadBeans.clear();
            localUploadPositions.clear();
            localUploadPositions.addAll(selectedLocalPositions);
            showUploadDialog();
        } else {
            ToastUtils.show(getString(R.string.please_choose_config));
        }
    }

    private void onLocalRemoveClick(View view) {
        if (selectedLocalPositions.size() > 0) {
            showDeleteDialog(false, selectedLocalPositions.toArray(new Integer[selectedLocalPositions.size()]));
        } else {
            ToastUtils.show(getString(R.string.please_choose_config));
        }
    }



    @SuppressLint("CheckResult")
    private void requestStoragePermission() {
        // The loading dialog stays up on grant and is hidden later by the game list callback; a
        // denial hides it here.
        showLoading(getString(R.string.loading));
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                    if (granted) {
                        presenter.loadLocalGames();
                    } else {
                        hideLoading();
                        ToastUtils.show(getString(R.string.storage_permission_denied_go_to_open));
                    }
                });
    }

    /**
     * Queue of cloud list positions still to download. It is filled before showDownloadDialog, its
     * head is removed on each download, and onLocalConfigsChanged takes the next one.
     */
    private List<Integer> cloudDownloadPositions = new ArrayList<>();

    private void showDownloadDialog() {
        // The presenter reports which queued cloud configs clash with local ones. With two clashes
        // titled A and B the text is the notice, then "1.A" and "2.B", joined by newlines.
        final List<CloudConfigBean> cloudBeans = presenter.getDownloadConflicts(cloudDownloadPositions);
        if (cloudBeans.size() > 0) {
            // With no fragment manager no dialog is shown, and the queued positions stay until the
            // next run clears them. Cancelling empties the queue.
            if (getFragmentManager() != null) {
                ArrayList<String> contents = new ArrayList<>();

                int number = 1;
                for (CloudConfigBean bean : cloudBeans) {
                    contents.add(number + "." + bean.title);
                    number++;
                }
                // The notice is inserted at index 0 after numbering, so the numbers start at the
                // first title.
                contents.add(0, getString(R.string.cloud_local_name_confilct_notice));

                final String content = Joiner.on("\n").join(contents);

                new ConfirmDialogBuilder()
                        .setTitle(getString(R.string.local_config_confilct))
                        .setContent(content)
                        .setNegativeText(getString(R.string.cancel))
                        .setNegativeListener(dialog -> {
                            cloudDownloadPositions.clear();
                            dialog.dismiss();
                        })
                        .setPositiveText(getString(R.string.download_cover_local_config))
                        .setPositiveListener(dialog -> {
                            onDownloadCoverConfirm(dialog);
                        })
                        .build()
                        .show(getFragmentManager(), "download");
            }
        } else {
            if (getFragmentManager() != null) {
                new ConfirmDialogBuilder()
                        .setTitle(getString(R.string.download_cloud_config))
                        .setContent(getString(R.string.if_download_cloud_config))
                        .setNegativeText(getString(R.string.cancel))
                        .setNegativeListener(dialog -> {
                            cloudDownloadPositions.clear();
                            dialog.dismiss();
                        })
                        .setPositiveText(getString(R.string.download))
                        .setPositiveListener(dialog -> {
                            onDownloadConfirm(dialog);
                        })
                        .build()
                        .show(getFragmentManager(), "download");
            }
        }
    }

    /**
     * Only the first queued position is downloaded now; the rest go one by one from
     * onLocalConfigsChanged. remove(0) takes by index, and both callers queue at least one
     * position before showing the dialog.
     */
    private void onDownloadCoverConfirm(android.support.v4.app.DialogFragment dialog) {
        dialog.dismiss();
        showLoading(getString(R.string.loading));
        Integer position = cloudDownloadPositions.remove(0);
        presenter.downloadConfig(packageName, position);
    }

    /**
     * Same as the overwrite path except for the order of dismissing and showing the loading
     * dialog.
     */
    private void onDownloadConfirm(android.support.v4.app.DialogFragment dialog) {
        showLoading(getString(R.string.loading));
        dialog.dismiss();
        Integer position = cloudDownloadPositions.remove(0);
        presenter.downloadConfig(packageName, position);
    }

    /**
     * Varargs lets one row or a whole selection be passed. Only the cloud path shows a "deleting"
     * loading dialog here, and onCloudConfigsDeleted closes it when the request ends.
     */
    private void showDeleteDialog(boolean cloud, Integer... positions) {
        if (getFragmentManager() != null) {
            new ConfirmDialogBuilder()
                    .setTitle(getString(R.string.delete_config_confirm))
                    .setContent(getString(R.string.delete_config_notice))
                    .setNegativeText(getString(R.string.cancel))
                    .setPositiveText(getString(R.string.confirm))
                    .setNegativeListener(dialog -> {
                        dialog.dismiss();
                    })
                    .setPositiveListener(dialog -> {
                        dialog.dismiss();
                        if (cloud) {
                            showLoading(getString(R.string.deleting));
                            presenter.deleteCloudConfigs(positions);
                        } else {
                            presenter.deleteLocalConfigs(packageName, positions);
                        }

                    })
                    .build()
                    .show(getFragmentManager(), "delete");
        }
    }

    /**
     * The dialog starts with the current name, and its confirm callback does not close it;
     * validateAndRename dismisses it only when the name is accepted.
     */
    private void showRenameDialog(int position, EntitySimpleConfig config) {
        RenameDialog renameDialog = new RenameDialog(getHostContext(), getString(R.string.rename_config), config.getName());
        renameDialog.setOnConfirmListener((name, dialog) -> validateAndRename(position, name, dialog));
        renameDialog.show();
    }

    /**
     * Length must be 2 to 10 inclusive: "a" and an 11-character name are rejected, "ab" passes. A
     * duplicate name is rejected next, and only then is the rename sent with the dialog closed.
     */
    private void validateAndRename(int position, String name, AppCompatDialog dialog) {
        if (name.length() < 2) {
            ToastUtils.show(getString(R.string.atleast_2_lenght));
        } else if (name.length() > 10) {
            ToastUtils.show(getString(R.string.atmost_10_lenght));
        } else if (presenter.isConfigNameExist(name)) {
            ToastUtils.show(getString(R.string.config_name_already_exist));
        } else {
            presenter.renameConfig(packageName, position, name);
            dialog.dismiss();
        }
    }


    /**
     * Works like showDownloadDialog but checks the queued local positions for cloud configs with
     * the same name. Cancelling leaves the queue as it is; each entry point clears it before
     * refilling.
     */
    private void showUploadDialog() {
        final List<CloudConfigBean> cloudBeans = presenter.getUploadConflicts(localUploadPositions);
        if (cloudBeans.size() > 0) {
            if (getFragmentManager() != null) {
                ArrayList<String> contents = new ArrayList<>();

                int number = 1;
                for (CloudConfigBean bean : cloudBeans) {
                    contents.add(number + "." + bean.title);
                    number++;
                }
                contents.add(0, getString(R.string.upload_conficg_notice));
                final String content = Joiner.on("\n").join(contents);

                new ConfirmDialogBuilder()
                        .setTitle(getString(R.string.cloud_exist_same_name))
                        .setContent(content)
                        .setPositiveText(getString(R.string.confirm))
                        .setPositiveListener(dialog -> {
                            onUploadCoverConfirm(dialog);
                        })
                        .setNegativeText(getString(R.string.cancel))
                        .setNegativeListener(dialog -> {
                            dialog.dismiss();
                        })
                        .build()
                        .show(getFragmentManager(), "upload");
            }
        } else {
            if (getFragmentManager() != null) {
                new ConfirmDialogBuilder()
                        .setTitle(getString(R.string.upload_game_config))
                        .setContent(getString(R.string.upload_config_confirm))
                        .setPositiveText(getString(R.string.confirm))
                        .setPositiveListener(dialog -> {
                            onUploadConfirm(dialog);
                        })
                        .setNegativeText(getString(R.string.cancel))
                        .setNegativeListener(dialog -> {
                            dialog.dismiss();
                        })
                        .build()
                        .show(getFragmentManager(), "upload");
            }
        }
    }

    /**
     * Only the head position is prepared now; onUploadConfigReady prepares each remaining one and
     * sends them all together at the end.
     */
    private void onUploadCoverConfirm(android.support.v4.app.DialogFragment dialog) {
        dialog.dismiss();
        showLoading(getString(R.string.uploading));
        Integer position = localUploadPositions.remove(0);
        presenter.uploadConfig(position);
    }

    private void onUploadConfirm(android.support.v4.app.DialogFragment dialog) {
        dialog.dismiss();
        Integer position = localUploadPositions.remove(0);
        showLoading(getString(R.string.uploading));
        presenter.uploadConfig(position);
    }

    /**
     * Any open loading dialog is hidden first, so repeated calls replace it instead of stacking.
     */
    private void showLoading(String loading) {
        hideLoading();
        showLoading(loading, false);
    }

    /**
     * Resets the page for a new game: both sections collapse to their headers, both edit bars
     * close, both edit flags drop to false and the edit buttons read "edit" again.
     */
    @SuppressLint("CheckResult")
    private void onGameSelected(String packageName) {
        showLoading(getString(R.string.loading));
        this.packageName = packageName;
        localConfigLayout.setVisibility(View.VISIBLE);
        cloudConfigLayout.setVisibility(View.VISIBLE);
        cloudDetailLayout.setVisibility(View.GONE);
        localDetailLayout.setVisibility(View.GONE);
        localEditBar.setVisibility(View.GONE);
        localEditButton.setVisibility(View.VISIBLE);
        localEditButton.setText(R.string.edit);
        cloudEditBar.setVisibility(View.GONE);
        cloudEditMode = localEditMode = false;
        // Ticked positions belong to the previous game's rows.
        selectedCloudPositions.clear();
        selectedLocalPositions.clear();
        cloudEditButton.setVisibility(View.VISIBLE);
        cloudEditButton.setText(R.string.edit);
        // In share mode the user only picks a config, so both edit buttons stay hidden.
        if (shareMode) {
            cloudEditButton.setVisibility(View.GONE);
            localEditButton.setVisibility(View.GONE);
        }
        // Local configs load only once permission is granted, while the cloud load below starts at
        // once. The loading shown above is closed by showCloudConfigs when its request ends, or
        // here on denial.
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(granted -> loadConfigsWithPermission(packageName, granted));
        presenter.loadCloudConfigs(packageName);
    }

    private void loadConfigsWithPermission(String packageName, Boolean granted) {
        if (granted) {
            presenter.loadLocalConfigs(packageName);
        } else {
            hideLoading();
            ToastUtils.show(getString(R.string.storage_permission_denied_go_to_open));
        }
    }

    /**
     * Every item is reported as handled; only the home button takes the user back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
        }
        return true;
    }

    /**
     * Receives the scanned game list; hiding the permission-time loader here is followed at once
     * by the loader that onGameSelected shows for the first game.
     */
    @Override
    public void showLocalGames(Observable<ArrayList<LocalGameBean>> gamesObservable) {
        gamesObservable
                .compose(bindLifecycle())
                .subscribe(new FileDownloadObserver<ArrayList<LocalGameBean>>() {
                    @Override
                    public void onNext(ArrayList<LocalGameBean> localGameConfigs) {
                        hideLoading();
                        gameAdapter.setNewData(localGameConfigs);
                        if (localGameConfigs.size() > 0) {
                            // The first game is selected and marked automatically so that both
                            // config lists are filled without a tap. An empty game list leaves the
                            // selection at -1.
                            onGameSelected(localGameConfigs.get(0).packageName);
                            // Set after onGameSelected, which does not read it, so that a later
                            // tap on the first row is ignored as already selected.
                            selectedGamePosition = 0;
                            localGameConfigs.get(0).selected = true;
                            gameAdapter.notifyItemChanged(0);
                        }
                    }
                });
    }

    /**
     * A non-empty local list opens the local section and collapses the cloud one; a null or empty
     * list leaves both as headers and marks local as empty.
     */
    @Override
    public void showLocalConfigs(Observable<List<EntitySimpleConfig>> configObservable) {
        configObservable
                .compose(bindLifecycle())
                .subscribe(new FileDownloadObserver<List<EntitySimpleConfig>>() {
                    @Override
                    public void onNext(List<EntitySimpleConfig> localConfigBeans) {
                        loadLocalConfigs(localConfigBeans);
                    }

                    private void loadLocalConfigs(List<EntitySimpleConfig> localConfigBeans) {
                        cloudConfigLayout.setVisibility(View.VISIBLE);
                        cloudDetailLayout.setVisibility(View.GONE);
                        if (localConfigBeans != null && localConfigBeans.size() > 0) {
                            localConfigLayout.setVisibility(View.GONE);
                            localDetailLayout.setVisibility(View.VISIBLE);
                            localConfigAdapter.setNewData(localConfigBeans);
                            hasLocalConfigs = true;
                        } else {
                            localConfigLayout.setVisibility(View.VISIBLE);
                            localDetailLayout.setVisibility(View.GONE);
                            hasLocalConfigs = false;
                        }
                    }
                });
    }

    /**
     * An empty cloud list leaves the adapter's earlier rows in place, but hasCloudConfigs turns
     * false, so the section can no longer be expanded.
     */
    @Override
    public void showCloudConfigs(Observable<BaseResponse<List<CloudConfigBean>>> configObservable) {
        configObservable.compose(bindLifecycle())
                .subscribe(new BaseResponseObserver<BaseResponse<List<CloudConfigBean>>>() {
                    @Override
                    public void onSuccess(BaseResponse<List<CloudConfigBean>> cloudListBase) {
                        if (cloudListBase.data.size() > 0) {
                            hasCloudConfigs = true;
                            cloudConfigAdapter.setNewData(cloudListBase.data);
                        } else {
                            hasCloudConfigs = false;
                        }
                    }

                    @Override
                    public void onFinish(boolean success) {
                        // The request closes the loading dialog when it ends.
                        hideLoading();
                    }
                });
    }

    /**
     * Same handling as showCloudConfigs except that it never touches the loading dialog.
     */
    @Override
    public void refreshCloudConfigs(Observable<List<CloudConfigBean>> configObservable) {
        configObservable
                .compose(bindLifecycle())
                .subscribe(new FileDownloadObserver<List<CloudConfigBean>>() {
                    @Override
                    public void onNext(List<CloudConfigBean> beanList) {
                        loadCloudConfigs(beanList);
                    }

                    private void loadCloudConfigs(List<CloudConfigBean> beanList) {
                        if (beanList.size() > 0) {
                            hasCloudConfigs = true;
                            cloudConfigAdapter.setNewData(beanList);
                        } else {
                            hasCloudConfigs = false;
                        }
                    }
                });
    }

    /**
     * The toast and the clearing of ticks happen only when the server returns at least one id. A
     * failure puts the server message into the "delete failed" text, and the loader from
     * showDeleteDialog closes in onFinish either way.
     */
    @Override
    public void onCloudConfigsDeleted(Observable<BaseResponse<Integer[]>> deletedObservable) {
        deletedObservable.compose(bindLifecycle())
                .subscribe(new BaseResponseObserver<BaseResponse<Integer[]>>() {
                    @Override
                    public void onSuccess(BaseResponse<Integer[]> configDeletedBase) {
                        if (configDeletedBase.data.length > 0) {
                            ToastUtils.show(getString(R.string.delete_complete));
                            selectedCloudPositions.clear();
                            cloudConfigAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(String msg, int type) {
                        super.onFailure(msg, type);
                        ToastUtils.showError(String.format(getString(R.string.delete_failed_), msg));
                    }

                    @Override
                    public void onFinish(boolean success) {
                        hideLoading();
                    }
                });
    }

    /**
     * Called after each local change. While download positions remain, the next one is started and
     * the loading dialog stays up; once the queue is empty the loader closes and the local list
     * reloads.
     */
    @Override
    public void onLocalConfigsChanged(Observable<List<EntitySimpleConfig>> configObservable) {
        configObservable.compose(bindLifecycle())
                .subscribe(new FileDownloadObserver<List<EntitySimpleConfig>>() {
                    @Override
                    public void onNext(List<EntitySimpleConfig> localConfigBeans) {
                        handleLocalChange(localConfigBeans);
                    }

                    private void handleLocalChange(List<EntitySimpleConfig> localConfigBeans) {
                        if (cloudDownloadPositions != null && cloudDownloadPositions.size() > 0) {
                            // With three queued positions, confirm takes the first, the first
                            // change takes the second, the next change takes the third, and the
                            // change after that finally reloads the list.
                            Integer position = cloudDownloadPositions.remove(0);
                            presenter.downloadConfig(packageName, position);
                        } else {
                            hideLoading();
                            presenter.loadLocalConfigs(packageName);
                        }

                        // A finished change ends local edit mode; the flag flips only when it was
                        // true, so it ends up false.
                        if (localEditMode) {
                            localEditBar.setVisibility(View.GONE);
                            localEditButton.setText(R.string.edit);

                            presenter.setLocalEditMode(false);
                            selectedLocalPositions.clear();
                            localEditMode = !localEditMode;
                        }
                    }

                    // A failure closes the loader and asks the user to retry.
                    @Override
                    public void onError(Throwable e) {
                        hideLoading();
                        ToastUtils.showError(getString(R.string.config_error_retry));
                    }
                });
    }

    /**
     * Positions still to be prepared for upload, and the beans already prepared from earlier
     * positions. The beans go to the server in one presenter.uploadConfigs call once the queue is
     * empty.
     */
    private List<Integer> localUploadPositions = new ArrayList<>();
    private List<ConfigUploadBean> uploadBeans = new ArrayList<>();

    /**
     * With queued positions 2 and 5, confirm prepares 2; this callback stores bean 2 and prepares
     * 5; the next call stores bean 5, finds the queue empty and sends both beans. In share mode
     * the single bean is shared instead and nothing is stored.
     */
    @Override
    public void onUploadConfigReady(ConfigUploadBean bean, boolean success) {
        if (success) {
            if (shareMode) {
                presenter.shareConfig(packageName, bean);
            } else {
                uploadBeans.add(bean);
                if (localUploadPositions.size() > 0) {
                    Integer position = localUploadPositions.remove(0);
                    presenter.uploadConfig(position);
                } else {
                    hideLoading();
                    presenter.uploadConfigs(uploadBeans, packageName);
                }
                // Cloud edit mode is left here, and its ticks are dropped, because the cloud list
                // is about to change.
                if (cloudEditMode) {
                    cloudEditBar.setVisibility(View.GONE);
                    cloudEditButton.setText(R.string.edit);

                    presenter.setCloudEditMode(false);
                    cloudEditMode = !cloudEditMode;
                    selectedCloudPositions.clear();
                }
            }
        } else {
            hideLoading();
            ToastUtils.showError(getString(R.string.upload_failed_re_upload));
        }
    }

    /**
     * After a successful batch upload the presenter reloads the cloud list for the current game,
     * so the new configs appear.
     */
    @Override
    public void onConfigsUploaded(Observable<BaseResponse> upload) {
        upload.compose(bindLifecycle())
                .subscribe(new BaseResponseObserver<BaseResponse>() {
                    @Override
                    public void onSuccess(BaseResponse baseResponse) {
                        ToastUtils.show(getString(R.string.upload_success));
                        presenter.loadCloudConfigs(packageName);
                    }

                    @Override
                    public void onFailure(String msg, int type) {
                        ToastUtils.showError(getString(R.string.upload_failed_re_upload));
                    }
                });
    }

    /**
     * Pairs the server-assigned id from the response with the title and version of the uploaded
     * bean, then returns them as the activity result.
     */
    @Override
    public void onConfigShared(ConfigUploadBean bean, Observable<BaseResponse<ConfigShareResult>> observable) {
        observable
                .compose(bindLifecycle())
                .subscribe(new BaseResponseObserver<BaseResponse<ConfigShareResult>>() {
                    @Override
                    public void onSuccess(BaseResponse<ConfigShareResult> shareResultBaseResponse) {
                        returnSelectedConfig(shareResultBaseResponse.data.id, bean.title, bean.version);
                    }

                    @Override
                    public void onFailure(String msg, int type) {
                        super.onFailure(msg, type);
                        ToastUtils.showError(msg);
                    }

                    @Override
                    public void onFinish(boolean success) {
                        // The loader is hidden only on failure, because on success
                        // returnSelectedConfig finishes the activity.
                        if (!success) {
                            hideLoading();
                        }
                    }
                });
    }

    /**
     * Sets these extras as the result for whoever started the activity, then finishes it. The
     * game's display name is looked up with AppUtils.getAppName from the current packageName.
     */
    private void returnSelectedConfig(String configId, String configName, int gamePadVersion) {
        Intent intent = new Intent();
        intent.putExtra("community_send_config_id", configId);
        intent.putExtra("community_send_config_name", configName);
        intent.putExtra("community_send_game_name", AppUtils.getAppName(packageName));
        intent.putExtra("community_send_game_package_name", packageName);
        intent.putExtra("community_send_game_pad_version", gamePadVersion);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
