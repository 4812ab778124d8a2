/*
 * Shows a floating window, added straight to the WindowManager, that lets the user choose a stored
 * key-mapping config for packageName and apply it. The constructor inflates and attaches the
 * layout. It then posts populateTabs, which fills the two tab rows and starts two Rx loads; each
 * load fills a parallel pair of config and title lists. Clicks on rows set currentTab and one of
 * two selection indexes. The OK button reads that state to hand a CFGEntity to
 * ConfigApplier.applyConfig, whose outcome comes back through the handler as message 0 or 1.
 */
package com.tormeren.float_window.floatview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.motionelf.DriverCommands;
import com.tormeren.base.common.ToastUtils;
import com.tormeren.base.util.FloatWindowParamManager;
import com.tormeren.base.util.RxUtils;
import com.tormeren.data.DataConstant;
import com.tormeren.data.bean.CFGEntity;
import com.tormeren.data.bean.CFGEntityList;
import com.tormeren.download.FileDownloader;
import com.tormeren.float_window.R;
import com.tormeren.keymap.ConfigApplier;
import com.tormeren.keymap.VersionUtils;
import com.tormeren.net.FileDownloadObserver;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Float window that lists configs for packageName and applies the chosen one. Tab 0 shows configs
 * from FileDownloader.loadConfigList in list 2. Tab 1 shows configs requested for the window size in
 * list 3. Both are filtered by mode.
 */
public class ConfigImportFloatView implements View.OnClickListener {

    private Context context;
    private WindowManager windowManager;
    private RelativeLayout rootLayout;

    private View downloadButton;
    private RelativeLayout questionLayout;
    private TextView questionTitle;
    private TextView questionDesc;
    private Button questionCloseButton;

    private TextView descText;
    private ScrollView listScroll;
    private ListView listView1;
    private ListView listView2;
    private ListView listView3;
    private TextView cancelView;
    private TextView okView;

    private TextView configNullText1;
    private TextView configNullText2;

    private FirstLevelAdapter adapter1;
    private FirstLevelAdapter adapter2;
    private FirstLevelAdapter adapter3;

    /**
     * Rows of list 1, filled from tabTitleIds in the same order, so row 0 is the local tab and row
     * 1 is the layout tab.
     */
    private List<String> tabTitles = new ArrayList<>();
    /**
     * Titles shown in list 2, kept index-aligned with configs1 because the cloud loader adds to
     * both in the same loop.
     */
    private List<String> titles1 = new ArrayList<>();
    private List<String> titles2 = new ArrayList<>();

    /**
     * Entries behind list 2; onListTwoItemClick and OK index this list with the same position as
     * titles1.
     */
    private List<CFGEntity> configs1 = new ArrayList<>();
    private List<CFGEntity> configs2 = new ArrayList<>();

    private int[] tabTitleIds = {R.string.str_lib_text_267, R.string.str_lib_text_102};

    /**
     * 0 when list 2 is active, 1 when list 3 is active; the OK button branches on it.
     */
    private int currentTab;

    /**
     * Position picked in list 2, or -1 when nothing is picked there; clicking list 3 or switching
     * tabs resets it to -1.
     */
    private int selectedIndex1;
    private int selectedIndex2;

    private String packageName;

    /**
     * Passed to FileDownloader.filterByMode by both loaders, and also picks the empty-list message
     * for list 2 in initViews.
     */
    private int mode = 0;

    /**
     * ConfigApplier.applyConfig receives this handler. Message 0 shows a toast, records the import
     * and closes the window. Message 1 only shows a toast, so the window stays open for another
     * choice.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtils.show(context.getString(R.string.str_lib_text_77));
                    VersionUtils.onConfigImported(context);
                    DriverCommands.onFloatWindowClosed(context);
                    dismiss();
                    break;
                case 1:
                    ToastUtils.show(context.getString(R.string.str_lib_text_292));
                    break;
            }
        }
    };


    public ConfigImportFloatView(Context context, String packageName, int mode) {
        this.context = context;
        this.packageName = packageName;
        this.mode = mode;
        initViews();
        // Posted rather than called directly, so the load runs on a later main-loop pass after the
        // window added in initViews can be laid out; loadLayoutConfigs reads rootLayout's width
        // and height.
        rootLayout.post(() -> populateTabs());
    }

    /**
     * Tab titles must exist before either load returns, because both loaders end by clicking row 0
     * of list 1.
     */
    private void populateTabs() {
        for (int i = 0; i < tabTitleIds.length; i ++) {
            tabTitles.add(context.getString(tabTitleIds[i]));
        }
        adapter1.notifyDataSetChanged();
        loadCloudConfigs();
        loadLayoutConfigs();
    }

    private void initViews() {
        rootLayout = (RelativeLayout) View.inflate(context, R.layout.service_floating_setting_config_import, null);
        downloadButton = rootLayout.findViewById(R.id.download_config);
        downloadButton.setOnClickListener(this);

        cancelView = (TextView) rootLayout.findViewById(R.id.tv_cancel);
        okView = (TextView) rootLayout.findViewById(R.id.tv_ok);
        cancelView.setOnClickListener(this);
        okView.setOnClickListener(this);

        configNullText1 = (TextView) rootLayout.findViewById(R.id.tv_config_null_1);
        configNullText2 = (TextView) rootLayout.findViewById(R.id.tv_config_null_2);

        // Modes 0 and 2 share one empty-list text and mode 1 has another; any other mode keeps the
        // text set in the layout.
        if (mode == 0) {
            configNullText1.setText(context.getString(R.string.str_lib_text_288));
        } else if (mode == 1) {
            configNullText1.setText(context.getString(R.string.str_lib_text_289));
        } else if (mode == 2) {
            configNullText1.setText(context.getString(R.string.str_lib_text_288));
        }

        // 问号
        questionLayout = (RelativeLayout) rootLayout.findViewById(R.id.layout_question);
        questionTitle = (TextView) rootLayout.findViewById(R.id.tv_question_title);
        questionDesc = (TextView) rootLayout.findViewById(R.id.question_desc);
        questionCloseButton = (Button) rootLayout.findViewById(R.id.layout_question_close);
        questionCloseButton.setOnClickListener(view -> hideQuestion(view));

        descText = (TextView) rootLayout.findViewById(R.id.tv_desc);
        listScroll = (ScrollView) rootLayout.findViewById(R.id.scrollview_list);
        listView1 = (ListView) rootLayout.findViewById(R.id.listview_1);
        listView2 = (ListView) rootLayout.findViewById(R.id.listview_2);
        listView3 = (ListView) rootLayout.findViewById(R.id.listview_3);

        adapter1 = new FirstLevelAdapter(context, listView1, tabTitles, 1);
        adapter2 = new FirstLevelAdapter(context, listView2, titles1, 2);
        adapter3 = new FirstLevelAdapter(context, listView3, titles2, 2);

        listView1.setAdapter(adapter1);
        listView2.setAdapter(adapter2);
        listView3.setAdapter(adapter3);

        listView1.setOnItemClickListener((adapterView, view, i, l) -> onTabSelected(adapterView, view, i, l));
        listView2.setOnItemClickListener((adapterView, view, i, l) -> onListTwoItemClick(adapterView, view, i, l));
        listView3.setOnItemClickListener((adapterView, view, i, l) -> onListThreeItemClick(adapterView, view, i, l));

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Attaching here makes the window visible before any data is loaded; dismiss is the only
        // place it is removed.
        windowManager.addView(rootLayout, FloatWindowParamManager.getFloatLayoutParam(true, true));
    }

    private void hideQuestion(View view) {
        questionLayout.setVisibility(View.GONE);
    }

    /**
     * Clearing both indexes first means OK shows the nothing-selected toast until a row of the new
     * tab is clicked. The posted auto-clicks below do that when the list has rows.
     */
    private void onTabSelected(AdapterView adapterView, View view, int i, long l) {
        currentTab = i;
        selectedIndex1 = -1;
        selectedIndex2 = -1;
        switch (i) {
            case 0:
                if (titles1.size() > 0) {
                    // i is 0 in this case, so this highlights the first row of list 2 right away;
                    // the posted click then sets selectedIndex1 and the description.
                    adapter2.selectItem(i);
                    listView2.post(() -> selectFirstInList2());
                }
                adapter3.selectItem(-1);
                listScroll.scrollTo(0, 0);
                break;
            case 1:
                if (titles2.size() > 0) {
                    listView3.post(() -> selectFirstInList3());
                }
                adapter2.selectItem(-1);
                // Scrolls past list 2 to reach list 3: one 75-unit row per list-2 title plus one
                // more, scaled by the window width. With 3 titles and a factor of 1.0 that is 75 *
                // 4 = 300 pixels.
                int padding = (int)(75 * (titles1.size() + 1) * DriverCommands.getScaleFactor(rootLayout.getMeasuredWidth()));
                listScroll.scrollTo(0, padding);
                break;
        }
        adapter1.selectItem(i);
    }

    private void selectFirstInList2() {
        // Builds a throwaway row view for position 0 and fires the item listener, so the click
        // logic runs as if the user tapped it. It is only posted when the list has rows;
        // getView(0, …) on an empty adapter is never reached.
        listView2.performItemClick(listView2.getAdapter().getView(0, null, null), 0, listView2.getItemIdAtPosition(0));
    }

    private void selectFirstInList3() {
        listView3.performItemClick(listView3.getAdapter().getView(0, null, null), 0, listView3.getItemIdAtPosition(0));
    }

    /**
     * Selecting a row here also forces tab 0 and clears list 3, so the tab highlight follows
     * whichever list was touched last.
     */
    private void onListTwoItemClick(AdapterView adapterView, View view, int i, long l) {
        selectedIndex1 = i;
        selectedIndex2 = -1;
        adapter2.selectItem(i);
        currentTab = 0;
        adapter1.selectItem(0);
        adapter3.selectItem(-1);

        boolean isCloud = false;
        // isCloud becomes true if any loaded entry carries this row's title; duplicates do not
        // matter because the flag only ever turns on.
        for (int j = 0; j < configs1.size(); j ++) {
            if (configs1.get(j).title.equals(titles1.get(i))) {
                isCloud = true;
            }
        }

        // Reads configs1 at the same index as the clicked title, relying on the two lists being
        // aligned; an empty description falls back to a stock text.
        if (isCloud && configs1.get(i).desc.length() > 0) {
            descText.setText(configs1.get(i).desc);
        } else {
            descText.setText(context.getString(R.string.str_lib_text_290));
        }
    }
    /**
     * Mirror of onListTwoItemClick for list 3, but with no title check, since every row of list 3
     * comes straight from configs2.
     */
    private void onListThreeItemClick(AdapterView adapterView, View view, int i, long l) {
        selectedIndex2 = i;
        selectedIndex1 = -1;
        adapter3.selectItem(i);
        currentTab = 1;
        adapter1.selectItem(1);
        adapter2.selectItem(-1);

        if (configs2.get(i).desc.length() > 0) {
            descText.setText(configs2.get(i).desc);
        } else {
            descText.setText(context.getString(R.string.str_lib_text_290));
        }
    }

    @Override
    public void onClick(View view) {
        // The download button only opens the help panel with the cloud-sync text; it starts no
        // download.
        if (view == downloadButton) {
            questionLayout.setVisibility(View.VISIBLE);
            questionTitle.setText(R.string.cloud_sync_title);
            questionDesc.setText(R.string.cloud_sync_content);
        } else if (view == cancelView) {
            DriverCommands.onFloatWindowClosed(context);
            dismiss();
        } else if (view == okView) {
            switch (currentTab) {
                case 0:
                    // A title that matches a loaded entry is applied from memory. Otherwise the
                    // config is read from disk as CONFIG_PATH + packageName + "." + title +
                    // ".x9.cfg"; for example, package com.example.game with title A gives
                    // CONFIG_PATH + "com.example.game.A.x9.cfg".
                    if (selectedIndex1 != -1) {
                        boolean isCloud = false;
                        for (int j = 0; j < configs1.size(); j ++) {
                            if (configs1.get(j).title.equals(titles1.get(selectedIndex1))) {
                                isCloud = true;
                            }
                        }
                        if (isCloud) {
                            ConfigApplier.applyConfig(context, configs1.get(selectedIndex1), handler, false, packageName);
                        } else {
                            CFGEntity configEntity = ConfigApplier.parseConfigFile(new File(DataConstant.CONFIG_PATH + packageName + "." + titles1.get(selectedIndex1) + ".x9.cfg"), packageName);
                            configEntity.title = titles1.get(selectedIndex1);
                            // For package names with this prefix, the parsed entry's
                            // screen_edge_reset is set to 3 before it is applied; the value is
                            // applied as found in every other case.
                            if (packageName.startsWith("com.tencent.tmgp.pubgm")) {
                                configEntity.screen_edge_reset = 3;
                            }
                            ConfigApplier.applyConfig(context, configEntity, handler, false, packageName);
                        }
                    } else {
                        ToastUtils.show(context.getString(R.string.str_lib_text_291));
                    }
                    break;
                case 1:
                    if (selectedIndex2 != -1) {
                        ConfigApplier.applyConfig(context, configs2.get(selectedIndex2), handler, false, packageName);
                    } else {
                        ToastUtils.show(context.getString(R.string.str_lib_text_291));
                    }
                    break;
            }
        }
    }

    /**
     * Clearing first keeps list 2 from holding the same entry twice if this is called again; list
     * 3's loader has no such step.
     */
    private void loadCloudConfigs() {
        configs1.clear();
        titles1.clear();
        // emitConfigs runs on the subscribe side of RxUtils.applyIo2MainSchedulers, and the
        // results reach onConfigsLoaded through the observer.
        Observable.create((ObservableOnSubscribe<Object>) emitter -> emitConfigs(emitter))
                .compose(RxUtils.applyIo2MainSchedulers())
                .subscribe(new FileDownloadObserver() {
                    @Override
                    public void onNext(Object object) {
                        onConfigsLoaded((List<CFGEntity>) object);
                    }

                    public void onConfigsLoaded(List<CFGEntity> value) {
                        super.onNext(value);
                        // Guards against a result arriving when list 2 has no adapter; the lists
                        // are only changed past this check.
                        if (adapter2 == null) return;
                        // Starts at 1, so the first filtered entry is never listed: 4 results give
                        // 3 rows, and 0 or 1 result gives none and shows the empty text.
                        for (int i = 1; i < value.size(); i ++) {
                            configs1.add(value.get(i));
                            titles1.add(value.get(i).title);
                        }
                        adapter2.notifyDataSetChanged();
                        // Re-clicks tab 0 so the first row of the freshly filled list gets
                        // selected. Both loaders do this, so whichever finishes last leaves tab 0
                        // active.
                        listView1.post(() -> selectFirstTab());
                        if (titles1.size() > 0) {
                            configNullText1.setVisibility(View.GONE);
                        } else {
                            configNullText1.setVisibility(View.VISIBLE);
                        }
                    }

                    private void selectFirstTab() {
                        listView1.performItemClick(listView1.getAdapter().getView(0, null, null), 0, listView1.getItemIdAtPosition(0));
                    }

                    @Override
                    public void onError(Throwable value) {
                        super.onError(value);
                    }
                });
    }

    private void emitConfigs(ObservableEmitter emitter) {
        // Emits exactly one filtered list, then completes; loadCloudConfigs depends on this single
        // value to fill list 2.
        emitter.onNext(FileDownloader.filterByMode(FileDownloader.loadConfigList(packageName), mode));
        emitter.onComplete();
    }

    private void loadLayoutConfigs() {
        if (rootLayout != null) {
            // The request uses the window's current size, so it depends on populateTabs having
            // been posted until after layout; a zero size is sent as is.
            FileDownloader.loadConfigList(packageName, rootLayout.getWidth(), rootLayout.getHeight(), true)
                    .map((Function<CFGEntityList, List>) value -> filterConfigs(value))
                    .compose(RxUtils.applyIo2MainSchedulers())
                    .subscribe(new FileDownloadObserver() {
                        @Override
                        public void onNext(Object object) {
                            onConfigsLoaded((List<CFGEntity>) object);
                        }

                        public void onConfigsLoaded(List<CFGEntity> value) {
                            super.onNext(value);
                            if (adapter3 == null) return;
                            // Unlike the cloud loader this keeps every entry from index 0, and it
                            // adds to configs2 and titles2 without clearing them first.
                            for (int i = 0; i < value.size(); i ++) {
                                configs2.add(value.get(i));
                                titles2.add(value.get(i).title);
                            }
                            adapter3.notifyDataSetChanged();
                            // Selects tab 0 even though this result fills list 3, so the user
                            // lands on the local list after either load.
                            listView1.post(() -> selectFirstTab());
                            if (titles2.size() > 0) {
                                configNullText2.setVisibility(View.GONE);
                            } else {
                                configNullText2.setVisibility(View.VISIBLE);
                            }
                        }

                        private void selectFirstTab() {
                            listView1.performItemClick(listView1.getAdapter().getView(0, null, null), 0, listView1.getItemIdAtPosition(0));
                        }

                        @Override
                        public void onError(Throwable value) {
                            super.onError(value);
                        }
                    });
        }
    }

    private List filterConfigs(CFGEntityList value) {
        // Applies the same mode filter as emitConfigs, here on the download result before it
        // reaches the main thread.
        return FileDownloader.filterByMode(value, mode);
    }

    public void dismiss() {
        // The null check makes a repeated call do nothing. That matters because message 0
        // dismisses the window, and the cancel button can also call this.
        if (rootLayout != null) {
            rootLayout.setVisibility(View.GONE);
            windowManager.removeView(rootLayout);
            // Clearing these stops loadLayoutConfigs from using a detached view, since it checks
            // rootLayout for null.
            windowManager = null;
            rootLayout = null;
        }
    }

}
