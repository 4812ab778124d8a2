/*
 * Lets the user assign a behaviour to one controller key in a floating overlay window, then passes
 * the result to the caller's Handler. The constructor builds and adds the window, fills the
 * key-type, sub-type and action lists, and loads a saved CFGPropertyKey or CFGPropertyMacro.
 * Posted list clicks then pick rows. Each sub-type row shows an ExpandRelativeLayout panel that is
 * built on first use and looked up by id: the tens digit is the key type index plus 1 and the
 * units digit is the row plus 1. Tapping OK reads the shown panel into a new entry in submitKey.
 * The second-device flag and the mode decide which rows, panels and ranges exist. Controller
 * reports that arrive over HermesEventBus are decoded to choose a macro stop key.
 */
package com.tormeren.float_window.floatview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tormeren.DeviceHelper;
import com.tormeren.KeyCodeProtocol;
import com.tormeren.base.common.AppLog;
import com.tormeren.base.common.ToastUtils;
import com.tormeren.base.util.FloatWindowParamManager;
import com.tormeren.data.bean.CFGPropertyKey;
import com.tormeren.data.bean.CFGPropertyMacro;
import com.tormeren.data.bean.CFGSubPropertyMacro;
import com.tormeren.data.bean.FloatWindowSizeBean;
import com.tormeren.data.event.BaseDeviceEvent;
import com.tormeren.data.event.BluetoothConnectStateEvent;
import com.tormeren.data.event.BluetoothDeviceOperateEvent;
import com.tormeren.float_window.R;
import com.tormeren.keymap.EventTracker;
import com.tormeren.keymap.KeyConfigMapper;
import com.tormeren.keymap.VersionUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * Acts as the click listener for the cancel and OK texts, the display toggle and the help close
 * button, and onClick tells them apart by comparing the tapped view with the stored fields.
 */
public class FloatingSettingView implements View.OnClickListener {

    private Context context;
    /**
     * Set in buildView, used to add the root view, and set to null by destroyView after the root
     * view is removed.
     */
    private WindowManager windowManager;
    /**
     * Root of the overlay. It is null after destroyView, which is why showWindow and hideWindow
     * check it before changing its visibility.
     */
    private RelativeLayout rootLayout;
    /**
     * Caller's handler. It gets what 101 with the built entry or macro from submitKey, 110 after
     * this window hides for the macro editor, and 111 on cancel and after the editor returns a
     * finished macro.
     */
    private Handler handler;
    /**
     * Selects the second label tables, a fifth key type (index 4, the cursor panel 51), the macro
     * action as key type 5 with panel 61, and the right-joystick controls on panels 21, 22 and 23.
     */
    private final boolean secondDevice;
    private final String firmwareVersion;
    /**
     * Passed to KeyConfigMapper for key icons, to DeviceHelper.getDeviceType for alternate texts
     * on panels 23, 34 and 35, and to each MacroEditor.
     */
    private final String deviceType;
    /**
     * Only forwarded to MacroEditor; this class does not read it.
     */
    private final FloatWindowSizeBean floatWindowSize;
    /**
     * The firmwareVersion string on this event is parsed by DeviceHelper for every version
     * threshold in this class: 5780 for the macro limit, 5790 for hidden rows and bars, and 5800
     * for showing checkbox_1.
     */
    private final BluetoothConnectStateEvent connectState;

    /**
     * Overlay shown while a stop key is awaited. A tap on it or an accepted key report hides it
     * and clears waitingForKey.
     */
    private View waitClickLayout;

    private TextView titleText;
    private TextView cancelText;
    private TextView okText;
    private View keyDisplayStateLayout;
    private ImageView keyDisplayStateImage;
    private TextView keyDisplayStateText;
    /**
     * Sent as the entry's show field, 1 when true and 0 when false. A tap on keyDisplayStateLayout
     * flips it and swaps the icon and text.
     */
    private boolean displayEnabled = true; // default true

    /**
     * Help overlay whose text is set by each question icon before it is shown, and which
     * questionCloseButton hides again.
     */
    private View questionLayout;
    private TextView questionDesc;
    private Button questionCloseButton;

    /**
     * Parent of every panel. Panels are stacked in it and only the one in currentLayout is left
     * visible.
     */
    private RelativeLayout expandContainer;

    /**
     * Count label of whichever macro panel was built last: panel 51 without the second device,
     * panel 61 with it. It stays null until that panel exists.
     */
    private TextView macroCountText;

    /**
     * listview_1 holds the key types, listview_2 the sub types of the chosen key type or action,
     * and listview_3 the single action row.
     */
    private ListView keyTypeList;
    private ListView subTypeList;
    private ListView actionList;

    /**
     * The key-type and action adapters are built with 1 as the last argument and the sub-type
     * adapter with 2. Besides list data, selectItem, hideChild and showChild are called on them.
     */
    private FirstLevelAdapter keyTypeAdapter;
    private FirstLevelAdapter subTypeAdapter;
    private FirstLevelAdapter actionAdapter;

    /**
     * These lists are shared with the adapters and are only ever cleared and refilled in place,
     * each time followed by notifyDataSetChanged, so the adapters keep seeing the same list
     * objects.
     */
    private List<String> keyTypeNames = new ArrayList<>();
    private List<String> subTypeNames = new ArrayList<>();
    private List<String> actionNames = new ArrayList<>();

    /**
     * Four key types, used without the second device. Index i here matches row i of
     * subTypeLabelIdsFull.
     */
    private int[] keyTypeLabelIds = {
            R.string.str_lib_text_327,
            R.string.str_lib_text_328,
            R.string.str_lib_text_329,
            R.string.str_lib_text_163
    };

    /**
     * Same four key types plus a fifth, cursor_control, used with the second device. Its index 4
     * leads to panel 51 through the id formula in onSubTypeSelected.
     */
    private int[] keyTypeLabelIdsExtended = {
            R.string.str_lib_text_327,
            R.string.str_lib_text_328,
            R.string.str_lib_text_329,
            R.string.str_lib_text_163,
            R.string.cursor_control
    };

    /**
     * Row i lists the sub types of key type i, with 6, 3, 6, 8 and 3 entries. Row 4 is also read
     * by onActionSelected on both devices as the three macro kinds, whose positions become
     * macro.type 0, 1 and 2 in submitKey.
     */
    private int[][] subTypeLabelIdsFull = {
            {
                    R.string.str_lib_text_330, R.string.str_lib_text_331, R.string.str_lib_text_332,
                    R.string.str_lib_text_333, R.string.str_lib_text_334, R.string.str_lib_text_335
            },
            {
                    R.string.str_lib_text_336, R.string.str_lib_text_165, R.string.str_lib_text_337
            },
            {
                    R.string.str_lib_text_166, R.string.str_lib_text_167, R.string.str_lib_text_338,
                    R.string.str_lib_text_339, R.string.str_lib_text_340, R.string.str_lib_text_341
            },
            {
                    R.string.str_lib_text_342, R.string.str_lib_text_343, R.string.str_lib_text_344,
                    R.string.str_lib_text_345, R.string.str_lib_text_346, R.string.str_lib_text_347,
                    R.string.str_lib_text_348, R.string.str_lib_text_349
            },
            {
                    R.string.str_lib_text_350, R.string.str_lib_text_351, R.string.str_lib_text_352
            }
    };

    /**
     * Second-device table. Row 0 has only three entries, so position 2 there means the panel-16
     * behaviour, and onSubTypeSelected and submitKey remap it. loadOptionLists can overwrite
     * entries [1][1], [2][3] and [2][4] depending on mode.
     */
    private int[][] subTypeLabelIdsShort = {
            {
                    R.string.str_lib_text_330, R.string.str_lib_text_331, R.string.str_lib_text_335
            },
            {
                    R.string.str_lib_text_336, R.string.str_lib_text_165, R.string.str_lib_text_174
            },
            {
                    R.string.str_lib_text_166, R.string.str_lib_text_167, R.string.str_lib_text_338,
                    R.string.str_lib_text_339, R.string.str_lib_text_340, R.string.str_lib_text_341
            },
            {
                    R.string.str_lib_text_342, R.string.str_lib_text_343, R.string.str_lib_text_344,
                    R.string.str_lib_text_345, R.string.str_lib_text_346, R.string.str_lib_text_347,
                    R.string.str_lib_text_348, R.string.str_lib_text_349
            },
            {
                    R.string.cursor_control
            }
    };

    /**
     * The action list has this one row, which stands for editing a macro.
     */
    private int[] actionLabelIds = {
            R.string.str_lib_text_353
    };

    private int[] emptyLabelIds = {};

    /**
     * Index of the picked key type, or 4 (first device) or 5 (second device) after the action row
     * is picked. Together with selectedSubType it picks the shown panel and the branch submitKey
     * takes.
     */
    private int selectedKeyType = 0;
    /**
     * Row in the sub-type list. fillKeyData seeds it with the saved entry's row before the first
     * automatic click, and submitKey may remap it in place on the second device.
     */
    private int selectedSubType = 0;
    /**
     * Set by fillKeyData and cleared by the first restoreSubSelection or restoreActionSelection
     * afterwards. While it is true, the saved row in selectedSubType is clicked instead of the
     * default row for the key type.
     */
    private boolean firstSelection = true;

    /**
     * Every panel built so far, in creation order. fillKeyData rebinds each one to return it to
     * defaults before a new entry is loaded.
     */
    private ArrayList<ExpandRelativeLayout> expandLayouts = new ArrayList<>();
    /**
     * Panel by id. A missing id means the panel has not been built yet, which every reader checks
     * or fixes by calling createLayout first.
     */
    private Map<Integer, ExpandRelativeLayout> layoutsById = new HashMap<>();

    /**
     * Macro being edited. fillKeyData sets it to null and it is created on demand by the stop-key
     * and edit handlers or by onBluetoothData.
     */
    private CFGPropertyMacro macro = null;
    /**
     * key_id of the loaded entry. A new macro takes it as its key_id, and onBluetoothData refuses
     * it as that macro's stop key.
     */
    private int keyId = 0;

    /**
     * The open macro editor, if any. It is dismissed before a new one is created and by
     * releaseMacroEditor, so at most one exists at a time.
     */
    private MacroEditor macroEditor = null;

    /**
     * True only while the wait overlay is shown. onBluetoothData ignores every report while it is
     * false.
     */
    private boolean waitingForKey = false;
    /**
     * Last progress of seekbar_3 on panel 22, written by that bar's listener, by bindLayout and by
     * fillKeyData. submitKey sends it as speedy_gua.
     */
    private int guaValue = 0;

    private View guideLayout = null;
    private View guideListView = null;
    private View guideButton = null;
    private View guideNotice = null;
    private View guideFinish = null;

    /**
     * Set from the constructor argument. Values 1 and 2 hide rows, swap labels and change how key
     * reports are decoded in onBluetoothData, and other values behave as 0 in most checks.
     */
    private int mode = 0;

    /**
     * Panel ids. The tens digit is the key type index plus 1 and the units digit is the sub-type
     * row plus 1, so onSubTypeSelected can compute them. For example, key type 3 row 2 gives 4 *
     * 10 + 3 = 43.
     */
    private int layoutIdSlot11 = 11;
    private int layoutIdSlot12 = 12;
    private int layoutIdSlot13 = 13;
    private int layoutIdSlot14 = 14;
    private int layoutIdSlot15 = 15;
    private int layoutIdSlot16 = 16;

    private int layoutIdSlot21 = 21;
    private int layoutIdSlot22 = 22;
    private int layoutIdSlot23 = 23;
    private int layoutIdSlot24 = 24;

    private int layoutIdSlot31 = 31;
    private int layoutIdSlot32 = 32;
    private int layoutIdSlot33 = 33;
    private int layoutIdSlot34 = 34;
    private int layoutIdSlot35 = 35;
    private int layoutIdSlot36 = 36;

    private int layoutIdSlot41 = 41;
    private int layoutIdSlot42 = 42;
    private int layoutIdSlot43 = 43;
    private int layoutIdSlot44 = 44;
    private int layoutIdSlot45 = 45;
    private int layoutIdSlot46 = 46;
    private int layoutIdSlot47 = 47;
    private int layoutIdSlot48 = 48;

    /**
     * Id 51 is the cursor panel with the second device but the macro panel without it; id 61 is
     * the macro panel, used only with the second device.
     */
    private int layoutIdCursor = 51;
    private int layoutIdMacro = 61;

    /**
     * Panel currently shown. showLayout hides it before it shows the next one, so at most one
     * panel is visible at a time.
     */
    private View currentLayout = null;

    /**
     * Builds, shows and loads the window in one step. isAdd true opens it on key type 0 row 0
     * without reading any saved values from keyEntry.
     */
    public FloatingSettingView(Context context, Handler handler, Object keyEntry, boolean isAdd,
                               boolean isSecond, int modeIndex, String firmwareVersion,
                               String type, FloatWindowSizeBean sizeBean,
                               BluetoothConnectStateEvent state) {
        // The fields are assigned before buildView because buildView already reads mode for the
        // wait-overlay text.
        this.context = context;
        this.handler = handler;
        this.secondDevice = isSecond;
        this.mode = modeIndex;
        this.firmwareVersion = firmwareVersion;
        this.deviceType = type;
        this.floatWindowSize = sizeBean;
        this.connectState = state;

        // buildView has to run first: createLayout needs expandContainer, loadOptionLists needs
        // the adapters, and fillKeyData needs titleText, the display toggle and the lists.
        buildView();
        // Panel 11, the plain behaviour, is built up front. Every other panel is built when it is
        // first shown or loaded.
        createLayout(layoutIdSlot11);
        // The lists are filled before initData, whose posted clicks read rows from them.
        loadOptionLists();
        initData(keyEntry, isAdd);
        // Same notice that showWindow gives when the window becomes visible again.
        VersionUtils.onShow(this.context);

        // Subscribes only after the views exist, because onBluetoothData writes to waitClickLayout
        // and the macro panels.
        registerEventBus();
    }

    /**
     * EventBus rejects a second registration of the same subscriber, so registration only happens
     * when this object is not already registered.
     */
    protected void registerEventBus() {
        if (!HermesEventBus.getDefault().isRegistered(this)) {
            HermesEventBus.getDefault().register(this);
        }
    }

    /**
     * Called from destroyView so that no more device events reach a removed window.
     */
    protected void unregisterEventBus() {
        HermesEventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, as the subscription asks. Only BluetoothDeviceOperateEvent is
     * acted on; its raw report bytes go to onBluetoothData, and other device events are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BaseDeviceEvent event) {
        if (event instanceof BluetoothDeviceOperateEvent) {
            BluetoothDeviceOperateEvent deviceEvent = (BluetoothDeviceOperateEvent) event;
            onBluetoothData(deviceEvent.value);
        }
    }

    /**
     * This runs only while FloatSettingState.showGuide is set. The two hint layers vanish on the
     * first touch of the list or button. The touch still reaches the view below, because the
     * listeners return false.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initGuide() {
        // The flag is static state read on every fillKeyData, so once the finish button has
        // cleared it, later windows skip the guide.
        if (!FloatSettingState.showGuide)
            return;

        // The outer guide layer and its four parts are all made visible. The touch listeners below
        // hide the list and button hints one by one.
        guideLayout = rootLayout.findViewById(R.id.layout_guide);
        guideLayout.setVisibility(View.VISIBLE);
        guideListView = rootLayout.findViewById(R.id.layout_guide_listview);
        guideButton = rootLayout.findViewById(R.id.layout_guide_button);
        guideNotice = rootLayout.findViewById(R.id.layout_guide_notice);
        guideFinish = rootLayout.findViewById(R.id.layout_guide_finish);
        guideListView.setVisibility(View.VISIBLE);
        guideButton.setVisibility(View.VISIBLE);
        guideNotice.setVisibility(View.VISIBLE);
        guideFinish.setVisibility(View.VISIBLE);

        // The listeners return false, so the first touch hides the hint and still reaches the list
        // or button underneath.
        guideListView.setOnTouchListener((v, event) -> onGuideListTouch(v, event));
        guideButton.setOnTouchListener((v, event) -> onGuideButtonTouch(v, event));

        TextView guideTextView = (TextView) rootLayout.findViewById(R.id.layout_guide_tv);
        String guideText1 = context.getString(R.string.str_lib_text_416);
        String guideText2 = context.getString(R.string.str_lib_text_417);
        // Only the second text gets the colour span. If the first part had 5 characters and the
        // second 7, the span would cover offsets 5 to 12.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(guideText1 + guideText2);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.lib_color_8));
        spannableStringBuilder.setSpan(foregroundColorSpan, guideText1.length(), (guideText1 + guideText2).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        guideTextView.setText(spannableStringBuilder);

        // The finish tap hides the whole guide and clears the static flag, so the guide stays off
        // for this window and for later ones.
        guideFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideLayout.setVisibility(View.INVISIBLE);
                FloatSettingState.showGuide = false;

                SharedPreferences guideSharedPreferences = context.getSharedPreferences("sp_main", Context.MODE_PRIVATE);
                // The skip event is tracked only while the stored flag still reads 0. Because 2 is
                // written right after, a later finish tap tracks nothing.
                if (guideSharedPreferences.getInt("is_finish_settingconfig_guide", 0) == 0) {
                    EventTracker.track("skip3");
                }
                // commit writes synchronously, so the flag is on disk before the listener returns.
                guideSharedPreferences.edit().putInt("is_finish_settingconfig_guide", 2).commit();
            }
        });
    }

    /**
     * A list touch hides both the list hint and the notice. The button hint stays until the button
     * itself is touched.
     */
    private boolean onGuideListTouch(View listView, MotionEvent event) {
        guideListView.setVisibility(View.INVISIBLE);
        guideNotice.setVisibility(View.INVISIBLE);
        return false;
    }
    private boolean onGuideButtonTouch(View buttonView, MotionEvent event) {
        guideButton.setVisibility(View.INVISIBLE);
        return false;
    }

    /**
     * Fills the key-type list and the first sub-type row, then hides rows and swaps labels
     * depending on mode, the second-device flag and the firmware version.
     */
    private void loadOptionLists() {
        // With the second device there are five key types and the three-entry first row from the
        // short table. Otherwise there are four key types and the six-entry first row from the
        // full table.
        if (secondDevice) {
            for (int i = 0; i < keyTypeLabelIdsExtended.length; i++) {
                keyTypeNames.add(context.getString(keyTypeLabelIdsExtended[i]));
            }
            for (int i = 0; i < subTypeLabelIdsShort[0].length; i++) {
                subTypeNames.add(context.getString(subTypeLabelIdsShort[0][i]));
            }
            for (int i = 0; i < actionLabelIds.length; i++) {
                actionNames.add(context.getString(actionLabelIds[0]));
            }
        } else {
            for (int i = 0; i < keyTypeLabelIds.length; i++) {
                keyTypeNames.add(context.getString(keyTypeLabelIds[i]));
            }
            for (int i = 0; i < subTypeLabelIdsFull[0].length; i++) {
                subTypeNames.add(context.getString(subTypeLabelIdsFull[0][i]));
            }
            for (int i = 0; i < actionLabelIds.length; i++) {
                actionNames.add(context.getString(actionLabelIds[0]));
            }
        }
        // The name lists changed after the adapters were attached in buildView, so all three
        // adapters are told to refresh.
        keyTypeAdapter.notifyDataSetChanged();
        subTypeAdapter.notifyDataSetChanged();
        actionAdapter.notifyDataSetChanged();

        // Mode 1 hides key type 2 and relabels row 1 of key type 1. The label change only shows
        // the next time onKeyTypeSelected rebuilds the sub list, since only row 0 is loaded now.
        if (mode == 1) {
            // Posted so the hide runs after the constructor returns and the list has handled the
            // refresh above.
            keyTypeList.post(() -> hideKeyTypeTwo());
            subTypeLabelIdsFull[1][1] = R.string.str_lib_text_354;
            subTypeLabelIdsShort[1][1] = R.string.str_lib_text_354;
        }

        // In mode 2 key type 1 is hidden: with firmware 5790 or newer only without the second
        // device, and with older firmware on both devices.
        if (mode == 2) {
            if (DeviceHelper.parseVersion(connectState.firmwareVersion) >= 5790) {
                if (!secondDevice) {
                    keyTypeList.post(() -> hideKeyTypeOne());
                }
            } else {
                keyTypeList.post(() -> hideKeyTypeOneOldFirmware());
            }

            // The second device in mode 2 also hides key type 4 (cursor control) and relabels rows
            // 3 and 4 of key type 2, which submitKey then writes as types 20 and 21.
            if (secondDevice) {
                keyTypeList.post(() -> hideKeyTypeFour());
                subTypeLabelIdsShort[2][3] = R.string.str_lib_text_428;
                subTypeLabelIdsShort[2][4] = R.string.str_lib_text_429;
            }
        }
    }

    /**
     * Each hide helper passes a key-type index to the adapter and runs from a post queued by
     * loadOptionLists.
     */
    private void hideKeyTypeTwo() {
        keyTypeAdapter.hideChild(2);
    }

    private void hideKeyTypeOne() {
        keyTypeAdapter.hideChild(1);
    }

    private void hideKeyTypeOneOldFirmware() {
        keyTypeAdapter.hideChild(1);
    }

    private void hideKeyTypeFour() {
        keyTypeAdapter.hideChild(4);
    }

    /**
     * Public so that a caller can load another entry into the same window. Any exception from
     * loading is logged and sent to the crash reporter, and the window keeps whatever state it had
     * reached.
     */
    public void initData(Object keyEntry, boolean isAdd) {
        try {
            fillKeyData(keyEntry, isAdd);
        } catch (Exception e) {
            AppLog.error(e, "initDataWithTryCatch");
            CrashReport.postCatchedException(e);
        }
    }

    @SuppressLint({"DefaultLocale"})
    private void fillKeyData(Object keyEntry, boolean isAdd) {
        // Runs on every load and does nothing unless the static guide flag is still set.
        initGuide();

        // Rebinding returns each built panel to its default ranges, progress and ticks and hides
        // it, so values from a previously loaded key don't carry over.
        for (int i = 0; i < expandLayouts.size(); i++) {
            bindLayout(expandLayouts.get(i).getId());
        }

        // Row 0 of key type 0 is the fallback for an added key, an unknown type and the unlisted
        // sub-cases below.
        int position_1 = 0;
        int position_2 = 0;
        // Cleared so that a loaded key entry doesn't reuse the macro of an earlier load. The macro
        // branch sets it again.
        macro = null;

        CFGPropertyKey pkey = null;
        CFGPropertyMacro pmacro = null;
        // The title and keyId come from whichever entry type was passed. Any other object leaves
        // keyId at its previous value and the title unchanged.
        if (keyEntry instanceof CFGPropertyKey) {
            pkey = (CFGPropertyKey) keyEntry;
            titleText.setText(KeyConfigMapper.getKeyTitle(context, pkey.key_id, mode) + context.getString(R.string.str_lib_text_322));
            AppLog.d("flydigitest initData pkey.toString():" + pkey.toString());
            keyId = pkey.key_id;
        }
        if (keyEntry instanceof CFGPropertyMacro) {
            pmacro = (CFGPropertyMacro) keyEntry;
            titleText.setText(KeyConfigMapper.getKeyTitle(context, pmacro.key_id, mode) + context.getString(R.string.str_lib_text_322));
            keyId = pmacro.key_id;
        }

        // Saved values are only read when an existing entry is edited. Adding keeps the defaults
        // from the rebind above.
        if (!isAdd) {
            AppLog.d("flydigitest initData pkey.toString():222");
            if (pkey != null) {
                // show is inverted here because the click below flips it back. For example, show 1
                // gives false, the click makes it true, and submitKey writes 1 again.
                displayEnabled = pkey.show != 1;
                keyDisplayStateLayout.performClick();

                // Panel 23 is hidden right away when it already exists. Type 34 below makes it
                // visible again on the second device.
                if (layoutsById.get(layoutIdSlot23) != null) {
                    layoutsById.get(layoutIdSlot23).setVisibility(View.GONE);
                }

                AppLog.d("flydigitest initData pkey.toString():333 pkey.type:" + pkey.type);
                // pkey.type picks the panel and the two rows. Each case mirrors the branch of
                // submitKey that writes that type, so saving and reloading lands on the same row.
                switch (pkey.type) {
                    case 1:
                        // Type 1 sub types map to rows as follows: 0 and 1 to rows 0 and 1, 4 to 6
                        // to rows 2 to 4, sub type 7 to the panel-16 row, and sub types 2 and 3 to
                        // rows 3 and 5 of key type 2.
                        switch (pkey.sub_type) {
                            case 0:
                                position_1 = 0;
                                position_2 = 0;

                                break;
                            case 1:
                                // Panels are built lazily, so each case creates its panel before
                                // writing into it.
                                if (layoutsById.get(layoutIdSlot12) == null) {
                                    createLayout(layoutIdSlot12);
                                }

                                // click_times goes straight into the bar, whose range bindLayout
                                // sets to 0 to 9. For example, 4 is shown as "4" and read back
                                // unchanged by submitKey.
                                position_1 = 0;
                                position_2 = 1;

                                ((SeekBar) layoutsById.get(layoutIdSlot12).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(pkey.click_times);
                                break;
                            case 2:
                                // Sub type 2 lives under key type 2, row 3, where submitKey writes
                                // type 1 with sub type 2 unless the second device is in mode 2.
                                position_1 = 2;
                                position_2 = 3;

                                break;
                            case 3:
                                position_1 = 2;
                                position_2 = 5;

                                break;
                            case 4:
                                if (layoutsById.get(layoutIdSlot13) == null) {
                                    createLayout(layoutIdSlot13);
                                }

                                // Durations are saved as progress times 5. A saved 10 becomes
                                // progress 2, which is shown as "0.08" with the 0.04 unit that
                                // bindLayout sets for panels 13 to 15.
                                position_1 = 0;
                                position_2 = 2;

                                ((SeekBar) layoutsById.get(layoutIdSlot13).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(pkey.duration / 5);
                                break;
                            case 5:
                                if (layoutsById.get(layoutIdSlot14) == null) {
                                    createLayout(layoutIdSlot14);
                                }

                                position_1 = 0;
                                position_2 = 3;

                                ((SeekBar) layoutsById.get(layoutIdSlot14).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(pkey.duration / 5);
                                break;
                            case 6:
                                if (layoutsById.get(layoutIdSlot15) == null) {
                                    createLayout(layoutIdSlot15);
                                }

                                position_1 = 0;
                                position_2 = 4;

                                ((SeekBar) layoutsById.get(layoutIdSlot15).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(pkey.duration / 5);
                                break;
                            case 7:
                                // On the second device, row 0 of the short table has three
                                // entries, so sub type 7 sits at row 2. The first device puts it
                                // at row 5. Both rows lead to panel 16.
                                if (secondDevice) {
                                    position_1 = 0;
                                    position_2 = 2;
                                } else {
                                    position_1 = 0;
                                    position_2 = 5;
                                }

                                break;
                        }
                        break;
                    case 2:
                        // The angle picks one of panels 41 to 48. range fills bar 1 directly and
                        // duration / 5 fills bar 2. For example, angle 270 with duration 20
                        // selects row 2, panel 43, with progress 4. An angle not listed leaves
                        // both rows at 0.
                        switch (pkey.angle) {
                            case 0:
                                if (layoutsById.get(layoutIdSlot41) == null) {
                                    createLayout(layoutIdSlot41);
                                }

                                ((SeekBar) layoutsById.get(layoutIdSlot41).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(pkey.range);
                                ((SeekBar) layoutsById.get(layoutIdSlot41).findViewById(com.tormeren.float_window.R.id.seekbar_2)).setProgress(pkey.duration / 5);

                                position_1 = 3;
                                position_2 = 0;
                                break;
                            case 45:
                                if (layoutsById.get(layoutIdSlot46) == null) {
                                    createLayout(layoutIdSlot46);
                                }

                                ((SeekBar) layoutsById.get(layoutIdSlot46).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(pkey.range);
                                ((SeekBar) layoutsById.get(layoutIdSlot46).findViewById(com.tormeren.float_window.R.id.seekbar_2)).setProgress(pkey.duration / 5);

                                position_1 = 3;
                                position_2 = 5;
                                break;
                            case 90:
                                if (layoutsById.get(layoutIdSlot44) == null) {
                                    createLayout(layoutIdSlot44);
                                }

                                ((SeekBar) layoutsById.get(layoutIdSlot44).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(pkey.range);
                                ((SeekBar) layoutsById.get(layoutIdSlot44).findViewById(com.tormeren.float_window.R.id.seekbar_2)).setProgress(pkey.duration / 5);

                                position_1 = 3;
                                position_2 = 3;
                                break;
                            case 135:
                                if (layoutsById.get(layoutIdSlot48) == null) {
                                    createLayout(layoutIdSlot48);
                                }

                                ((SeekBar) layoutsById.get(layoutIdSlot48).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(pkey.range);
                                ((SeekBar) layoutsById.get(layoutIdSlot48).findViewById(com.tormeren.float_window.R.id.seekbar_2)).setProgress(pkey.duration / 5);

                                position_1 = 3;
                                position_2 = 7;
                                break;
                            case 180:
                                if (layoutsById.get(layoutIdSlot42) == null) {
                                    createLayout(layoutIdSlot42);
                                }

                                ((SeekBar) layoutsById.get(layoutIdSlot42).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(pkey.range);
                                ((SeekBar) layoutsById.get(layoutIdSlot42).findViewById(com.tormeren.float_window.R.id.seekbar_2)).setProgress(pkey.duration / 5);

                                position_1 = 3;
                                position_2 = 1;
                                break;
                            case 225:
                                if (layoutsById.get(layoutIdSlot47) == null) {
                                    createLayout(layoutIdSlot47);
                                }

                                ((SeekBar) layoutsById.get(layoutIdSlot47).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(pkey.range);
                                ((SeekBar) layoutsById.get(layoutIdSlot47).findViewById(com.tormeren.float_window.R.id.seekbar_2)).setProgress(pkey.duration / 5);

                                position_1 = 3;
                                position_2 = 6;
                                break;
                            case 270:
                                if (layoutsById.get(layoutIdSlot43) == null) {
                                    createLayout(layoutIdSlot43);
                                }

                                ((SeekBar) layoutsById.get(layoutIdSlot43).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(pkey.range);
                                ((SeekBar) layoutsById.get(layoutIdSlot43).findViewById(com.tormeren.float_window.R.id.seekbar_2)).setProgress(pkey.duration / 5);

                                position_1 = 3;
                                position_2 = 2;
                                break;
                            case 315:
                                if (layoutsById.get(layoutIdSlot45) == null) {
                                    createLayout(layoutIdSlot45);
                                }

                                ((SeekBar) layoutsById.get(layoutIdSlot45).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(pkey.range);
                                ((SeekBar) layoutsById.get(layoutIdSlot45).findViewById(com.tormeren.float_window.R.id.seekbar_2)).setProgress(pkey.duration / 5);

                                position_1 = 3;
                                position_2 = 4;
                                break;
                        }
                        break;
                    case 3:
                        if (layoutsById.get(layoutIdSlot21) == null) {
                            createLayout(layoutIdSlot21);
                        }

                        // The lock state is set before the bars are filled, so the mirroring in
                        // the bar listeners only copies one value onto the other when the saved X
                        // and Y are already equal.
                        if (pkey.senty_x == pkey.senty_y) {
                            layoutsById.get(layoutIdSlot21).setLocking(true);
                            ((ImageView) layoutsById.get(layoutIdSlot21).findViewById(com.tormeren.float_window.R.id.iv_locking)).setBackgroundResource(com.tormeren.float_window.R.drawable.floatingsetting_locking);
                        } else {
                            layoutsById.get(layoutIdSlot21).setLocking(false);
                            ((ImageView) layoutsById.get(layoutIdSlot21).findViewById(com.tormeren.float_window.R.id.iv_locking)).setBackgroundResource(com.tormeren.float_window.R.drawable.floatingsetting_notlocking);
                        }

                        ((SeekBar) layoutsById.get(layoutIdSlot21).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(pkey.senty_x);
                        ((SeekBar) layoutsById.get(layoutIdSlot21).findViewById(com.tormeren.float_window.R.id.seekbar_2)).setProgress(pkey.senty_y);

                        // On the second device the association checkbox first returns to ticked
                        // with "0" labels. The saved right-joystick values below then either keep
                        // it ticked or untick it.
                        if (secondDevice) {
                            ((TextView) layoutsById.get(layoutIdSlot21).findViewById(com.tormeren.float_window.R.id.value_right_joystick_associate_x)).setText("0");
                            ((TextView) layoutsById.get(layoutIdSlot21).findViewById(com.tormeren.float_window.R.id.value_right_joystick_associate_y)).setText("0");

                            ((ImageView) layoutsById.get(layoutIdSlot21).findViewById(com.tormeren.float_window.R.id.checkbox_3_image)).setTag(true);
                            ((ImageView) layoutsById.get(layoutIdSlot21).findViewById(com.tormeren.float_window.R.id.checkbox_3_image)).setBackgroundResource(R.drawable.floatingsetting_checkbox_yes);
                            // Either saved right-joystick value being 0 or more means the
                            // association was on. A negative one of the pair puts its bar at 0.
                            // When both are negative, the box is unticked, value_3 becomes 1 and
                            // the bars fall back to 40 and 20.
                            if (pkey.senVisualRJsX > -1 || pkey.senVisualRJsY > -1) {
                                // value_3 is what submitKey writes as this entry's sub_type: 0
                                // while the association box is ticked and 1 while it is not.
                                layoutsById.get(layoutIdSlot21).setValue_3(0);
                                layoutsById.get(layoutIdSlot21).findViewById(com.tormeren.float_window.R.id.layout_two_bar_right_joystick_associate).setVisibility(View.VISIBLE);
                                // The association lock is turned off while both bars are filled so
                                // that X and Y can differ, then turned back on after the Y bar.
                                layoutsById.get(layoutIdSlot21).findViewById(R.id.iv_locking_right_joysticks).setTag(false);

                                if (pkey.senVisualRJsX >= 0) {
                                    ((SeekBar) layoutsById.get(layoutIdSlot21).findViewById(R.id.seekbar_right_joystick_associate_x)).setProgress(pkey.senVisualRJsX);
                                    ((TextView) layoutsById.get(layoutIdSlot21).findViewById(R.id.value_right_joystick_associate_x)).setText(String.valueOf(pkey.senVisualRJsX));
                                } else {
                                    ((SeekBar) layoutsById.get(layoutIdSlot21).findViewById(R.id.seekbar_right_joystick_associate_x)).setProgress(0);
                                }

                                if (pkey.senVisualRJsY >= 0) {
                                    ((SeekBar) layoutsById.get(layoutIdSlot21).findViewById(R.id.seekbar_right_joystick_associate_y)).setProgress(pkey.senVisualRJsY);
                                    ((TextView) layoutsById.get(layoutIdSlot21).findViewById(R.id.value_right_joystick_associate_y)).setText(String.valueOf(pkey.senVisualRJsY));
                                } else {
                                    ((SeekBar) layoutsById.get(layoutIdSlot21).findViewById(R.id.seekbar_right_joystick_associate_y)).setProgress(0);
                                }
                                layoutsById.get(layoutIdSlot21).findViewById(R.id.iv_locking_right_joysticks).setTag(true);
                            } else {
                                layoutsById.get(layoutIdSlot21).setValue_3(1);
                                ((ImageView) layoutsById.get(layoutIdSlot21).findViewById(com.tormeren.float_window.R.id.checkbox_3_image)).setTag(false);
                                ((ImageView) layoutsById.get(layoutIdSlot21).findViewById(com.tormeren.float_window.R.id.checkbox_3_image)).setBackgroundResource(R.drawable.floatingsetting_checkbox_no);
                                ((SeekBar) layoutsById.get(layoutIdSlot21).findViewById(R.id.seekbar_right_joystick_associate_x)).setProgress(40);
                                ((TextView) layoutsById.get(layoutIdSlot21).findViewById(R.id.value_right_joystick_associate_x)).setText(String.valueOf(40));

                                ((SeekBar) layoutsById.get(layoutIdSlot21).findViewById(R.id.seekbar_right_joystick_associate_y)).setProgress(20);
                                ((TextView) layoutsById.get(layoutIdSlot21).findViewById(R.id.value_right_joystick_associate_y)).setText(String.valueOf(20));
                            }

                        } else {
                            // Without the second device the box has no right-joystick bars, and
                            // the saved sub_type alone decides the tick: 1 gives unticked with
                            // value_3 1, and anything else gives ticked with value_3 0.
                            if (pkey.sub_type == 1) {
                                layoutsById.get(layoutIdSlot21).setValue_3(1);
                                ((ImageView) layoutsById.get(layoutIdSlot21).findViewById(com.tormeren.float_window.R.id.checkbox_3_image)).setTag(false);
                                ((ImageView) layoutsById.get(layoutIdSlot21).findViewById(com.tormeren.float_window.R.id.checkbox_3_image)).setBackgroundResource(R.drawable.floatingsetting_checkbox_no);
                            } else {
                                layoutsById.get(layoutIdSlot21).setValue_3(0);
                                ((ImageView) layoutsById.get(layoutIdSlot21).findViewById(com.tormeren.float_window.R.id.checkbox_3_image)).setTag(true);
                                ((ImageView) layoutsById.get(layoutIdSlot21).findViewById(com.tormeren.float_window.R.id.checkbox_3_image)).setBackgroundResource(R.drawable.floatingsetting_checkbox_yes);
                            }
                        }

                        // Type 3 is key type 1, row 0, which is panel 21.
                        position_1 = 1;
                        position_2 = 0;
                        break;
                    case 4:
                        if (layoutsById.get(layoutIdSlot22) == null) {
                            createLayout(layoutIdSlot22);
                        }

                        // Same lock rule as type 3: bar 1 and bar 2 are linked exactly when the
                        // saved X and Y are equal.
                        if (pkey.senty_x == pkey.senty_y) {
                            layoutsById.get(layoutIdSlot22).setLocking(true);
                            ((ImageView) layoutsById.get(layoutIdSlot22).findViewById(com.tormeren.float_window.R.id.iv_locking)).setBackgroundResource(com.tormeren.float_window.R.drawable.floatingsetting_locking);
                        } else {
                            layoutsById.get(layoutIdSlot22).setLocking(false);
                            ((ImageView) layoutsById.get(layoutIdSlot22).findViewById(com.tormeren.float_window.R.id.iv_locking)).setBackgroundResource(com.tormeren.float_window.R.drawable.floatingsetting_notlocking);
                        }

                        ((SeekBar) layoutsById.get(layoutIdSlot22).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(pkey.senty_x);
                        ((SeekBar) layoutsById.get(layoutIdSlot22).findViewById(com.tormeren.float_window.R.id.seekbar_2)).setProgress(pkey.senty_y);
                        ((SeekBar) layoutsById.get(layoutIdSlot22).findViewById(com.tormeren.float_window.R.id.seekbar_3)).setProgress(pkey.speedy_gua);
                        // Assigned directly as well, because the seekbar_3 listener that also sets
                        // guaValue fires only when the progress actually changes. A saved 0 on a
                        // bar already at 0 would not fire it.
                        guaValue = pkey.speedy_gua;

                        if (secondDevice) {
                            ((TextView) layoutsById.get(layoutIdSlot22).findViewById(com.tormeren.float_window.R.id.value_right_joystick_associate_x)).setText("0");
                            ((TextView) layoutsById.get(layoutIdSlot22).findViewById(com.tormeren.float_window.R.id.value_right_joystick_associate_y)).setText("0");

                            ((ImageView) layoutsById.get(layoutIdSlot22).findViewById(com.tormeren.float_window.R.id.checkbox_3_image)).setTag(true);
                            ((ImageView) layoutsById.get(layoutIdSlot22).findViewById(com.tormeren.float_window.R.id.checkbox_3_image)).setBackgroundResource(R.drawable.floatingsetting_checkbox_yes);
                            // Either saved right-joystick value at 0 or above shows the bars and
                            // keeps value_3 at 0. Only when both are negative does value_3 become
                            // 1, with the bars reset to 40 and 20.
                            if (pkey.sentyRJsX > -1 || pkey.sentyRJsY > -1) {
                                layoutsById.get(layoutIdSlot22).findViewById(com.tormeren.float_window.R.id.iv_locking_right_joysticks).setTag(false);

                                layoutsById.get(layoutIdSlot22).findViewById(R.id.layout_two_bar_right_joystick_associate).setVisibility(View.VISIBLE);
                                layoutsById.get(layoutIdSlot22).setValue_3(0);
                                if (pkey.sentyRJsX >= 0) {
                                    ((SeekBar) layoutsById.get(layoutIdSlot22).findViewById(R.id.seekbar_right_joystick_associate_x)).setProgress(pkey.sentyRJsX);
                                    ((TextView) layoutsById.get(layoutIdSlot22).findViewById(R.id.value_right_joystick_associate_x)).setText(String.valueOf(pkey.sentyRJsX));
                                } else {
                                    ((SeekBar) layoutsById.get(layoutIdSlot22).findViewById(R.id.seekbar_right_joystick_associate_x)).setProgress(0);
                                }

                                if (pkey.sentyRJsY >= 0) {
                                    ((SeekBar) layoutsById.get(layoutIdSlot22).findViewById(R.id.seekbar_right_joystick_associate_y)).setProgress(pkey.sentyRJsY);
                                    ((TextView) layoutsById.get(layoutIdSlot22).findViewById(R.id.value_right_joystick_associate_y)).setText(String.valueOf(pkey.sentyRJsY));
                                } else {
                                    ((SeekBar) layoutsById.get(layoutIdSlot22).findViewById(R.id.seekbar_right_joystick_associate_y)).setProgress(0);
                                }
                                // The association lock is turned back on after X and Y have been
                                // set separately while it was off.
                                layoutsById.get(layoutIdSlot22).findViewById(R.id.iv_locking_right_joysticks).setTag(true);
                            } else {
                                layoutsById.get(layoutIdSlot22).setValue_3(1);
                                ((SeekBar) layoutsById.get(layoutIdSlot22).findViewById(R.id.seekbar_right_joystick_associate_x)).setProgress(40);
                                ((TextView) layoutsById.get(layoutIdSlot22).findViewById(R.id.value_right_joystick_associate_x)).setText(String.valueOf(40));

                                ((SeekBar) layoutsById.get(layoutIdSlot22).findViewById(R.id.seekbar_right_joystick_associate_y)).setProgress(20);
                                ((TextView) layoutsById.get(layoutIdSlot22).findViewById(R.id.value_right_joystick_associate_y)).setText(String.valueOf(20));
                            }
                        }

                        position_1 = 1;
                        position_2 = 1;
                        break;
                    case 5:
                        if (layoutsById.get(layoutIdSlot31) == null) {
                            createLayout(layoutIdSlot31);
                        }

                        ((SeekBar) layoutsById.get(layoutIdSlot31).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(pkey.radius);
                        // js_link is a sum: checkbox_1 adds 4 and checkbox_2 adds 2 through
                        // toggleValue3 and toggleValue4. The rebind left both unticked, so
                        // performClick ticks the needed ones. For example, 6 ticks both.
                        switch (pkey.js_link) {
                            case 2:
                                ((ImageView) layoutsById.get(layoutIdSlot31).findViewById(com.tormeren.float_window.R.id.checkbox_2)).performClick();
                                break;
                            case 4:
                                ((ImageView) layoutsById.get(layoutIdSlot31).findViewById(com.tormeren.float_window.R.id.checkbox_1)).performClick();
                                break;
                            case 6:
                                ((ImageView) layoutsById.get(layoutIdSlot31).findViewById(com.tormeren.float_window.R.id.checkbox_1)).performClick();
                                ((ImageView) layoutsById.get(layoutIdSlot31).findViewById(com.tormeren.float_window.R.id.checkbox_2)).performClick();
                                break;
                        }

                        // Type 5 is key type 2, row 0, which is panel 31.
                        position_1 = 2;
                        position_2 = 0;
                        break;
                    case 6:
                        if (layoutsById.get(layoutIdSlot32) == null) {
                            createLayout(layoutIdSlot32);
                        }

                        ((SeekBar) layoutsById.get(layoutIdSlot32).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(pkey.radius);
                        switch (pkey.js_link) {
                            case 2:
                                ((ImageView) layoutsById.get(layoutIdSlot32).findViewById(com.tormeren.float_window.R.id.checkbox_2)).performClick();
                                break;
                            case 4:
                                ((ImageView) layoutsById.get(layoutIdSlot32).findViewById(com.tormeren.float_window.R.id.checkbox_1)).performClick();
                                break;
                            case 6:
                                ((ImageView) layoutsById.get(layoutIdSlot32).findViewById(com.tormeren.float_window.R.id.checkbox_1)).performClick();
                                ((ImageView) layoutsById.get(layoutIdSlot32).findViewById(com.tormeren.float_window.R.id.checkbox_2)).performClick();
                                break;
                        }

                        position_1 = 2;
                        position_2 = 1;
                        break;
                    case 7:
                        if (layoutsById.get(layoutIdSlot33) == null) {
                            createLayout(layoutIdSlot33);
                        }

                        ((SeekBar) layoutsById.get(layoutIdSlot33).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(pkey.radius);
                        // Type 7 stores js_link with 8 added, so 8 is subtracted before the same
                        // 2, 4 and 6 decoding. For example, both ticked gives 4 + 8 + 2 = 14, and
                        // 14 - 8 = 6.
                        switch (pkey.js_link - 8) {
                            case 2:
                                ((ImageView) layoutsById.get(layoutIdSlot33).findViewById(com.tormeren.float_window.R.id.checkbox_2)).performClick();
                                break;
                            case 4:
                                ((ImageView) layoutsById.get(layoutIdSlot33).findViewById(com.tormeren.float_window.R.id.checkbox_1)).performClick();
                                break;
                            case 6:
                                ((ImageView) layoutsById.get(layoutIdSlot33).findViewById(com.tormeren.float_window.R.id.checkbox_1)).performClick();
                                ((ImageView) layoutsById.get(layoutIdSlot33).findViewById(com.tormeren.float_window.R.id.checkbox_2)).performClick();
                                break;
                        }

                        position_1 = 2;
                        position_2 = 2;
                        break;
                    case 8:
                        if (layoutsById.get(layoutIdSlot35) == null) {
                            createLayout(layoutIdSlot35);
                        }

                        ((SeekBar) layoutsById.get(layoutIdSlot35).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(pkey.radius);
                        // Only a js_link of exactly 17 leaves the checkbox ticked with value_3 17.
                        // Every other value unticks it and sets value_3 to 1, the two values
                        // toggleSlot35Checkbox switches between.
                        if (pkey.js_link == 17) {
                            layoutsById.get(layoutIdSlot35).setValue_3(17);
                            ((ImageView) layoutsById.get(layoutIdSlot35).findViewById(com.tormeren.float_window.R.id.checkbox_3_image)).setTag(true);
                            ((ImageView) layoutsById.get(layoutIdSlot35).findViewById(com.tormeren.float_window.R.id.checkbox_3_image)).setBackgroundResource(R.drawable.floatingsetting_checkbox_yes);
                        } else {
                            layoutsById.get(layoutIdSlot35).setValue_3(1);
                            ((ImageView) layoutsById.get(layoutIdSlot35).findViewById(com.tormeren.float_window.R.id.checkbox_3_image)).setTag(false);
                            ((ImageView) layoutsById.get(layoutIdSlot35).findViewById(com.tormeren.float_window.R.id.checkbox_3_image)).setBackgroundResource(R.drawable.floatingsetting_checkbox_no);
                        }

                        position_1 = 2;
                        position_2 = 4;
                        break;
                    case 10:
                        // Type 10, written by submitKey without the second device, keeps its
                        // radius in bar 1 of panel 23 and selects key type 1, row 2.
                        if (layoutsById.get(layoutIdSlot23) == null) {
                            createLayout(layoutIdSlot23);
                        }

                        ((SeekBar) layoutsById.get(layoutIdSlot23).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(pkey.radius);

                        position_1 = 1;
                        position_2 = 2;
                        break;
                    case 11:
                        // Type 11 carries no values; only the row is restored.
                        if (layoutsById.get(layoutIdSlot24) == null) {
                            createLayout(layoutIdSlot24);
                        }

                        position_1 = 1;
                        position_2 = 3;
                        break;
                    case 20:
                        // Type 20 is written for key type 2, row 3 on the second device in mode 2,
                        // so that row is restored here.
                        if (layoutsById.get(layoutIdSlot33) == null) {
                            createLayout(layoutIdSlot33);
                        }

                        position_1 = 2;
                        position_2 = 3;
                        break;
                    case 21:
                        // Type 21 is the mode-2 second-device form of row 4 and only keeps its
                        // radius.
                        if (layoutsById.get(layoutIdSlot35) == null) {
                            createLayout(layoutIdSlot35);
                        }

                        ((SeekBar) layoutsById.get(layoutIdSlot35).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(pkey.radius);

                        position_1 = 2;
                        position_2 = 4;
                        break;
                    case 32:
                        // Cursor control exists only on the second device. Without it the rows
                        // stay at 0, 0.
                        if (secondDevice) {
                            if (layoutsById.get(layoutIdCursor) == null) {
                                createLayout(layoutIdCursor);
                            }

                            // The lock is turned off while both speeds are set so that X and Y can
                            // differ, then turned back on, as bindLayout leaves it for panel 51.
                            layoutsById.get(layoutIdCursor).setLocking(false);

                            ((SeekBar) layoutsById.get(layoutIdCursor).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setMax(127);
                            ((SeekBar) layoutsById.get(layoutIdCursor).findViewById(com.tormeren.float_window.R.id.seekbar_2)).setMax(127);
                            ((SeekBar) layoutsById.get(layoutIdCursor).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(pkey.cursorControlSpeedX);
                            ((SeekBar) layoutsById.get(layoutIdCursor).findViewById(com.tormeren.float_window.R.id.seekbar_2)).setProgress(pkey.cursorControlSpeedY);
                            layoutsById.get(layoutIdCursor).setLocking(true);

                            // Same unlock-fill-relock order for the right-joystick pair, whose
                            // lock state is kept in the view tag.
                            layoutsById.get(layoutIdCursor).findViewById(com.tormeren.float_window.R.id.iv_locking_right_joysticks).setTag(false);

                            ((SeekBar) layoutsById.get(layoutIdCursor).findViewById(com.tormeren.float_window.R.id.seekbar_right_joystick_associate_x)).setMax(127);
                            ((SeekBar) layoutsById.get(layoutIdCursor).findViewById(com.tormeren.float_window.R.id.seekbar_right_joystick_associate_y)).setMax(127);
                            ((SeekBar) layoutsById.get(layoutIdCursor).findViewById(com.tormeren.float_window.R.id.seekbar_right_joystick_associate_x)).setProgress(pkey.cursorRJsX);
                            ((SeekBar) layoutsById.get(layoutIdCursor).findViewById(com.tormeren.float_window.R.id.seekbar_right_joystick_associate_y)).setProgress(pkey.cursorRJsY);
                            layoutsById.get(layoutIdCursor).findViewById(com.tormeren.float_window.R.id.iv_locking_right_joysticks).setTag(true);

                            // Key type 4, the fifth entry of the extended list, is the cursor
                            // type, and it has a single row.
                            position_1 = 4;
                            position_2 = 0;
                        }
                        break;
                    case 34:
                        AppLog.d("flydigitestdata34");
                        if (layoutsById.get(layoutIdSlot23) == null) {
                            createLayout(layoutIdSlot23);
                        }

                        // Same lock rule as types 3 and 4, applied to panel 23.
                        if (pkey.senty_x == pkey.senty_y) {
                            layoutsById.get(layoutIdSlot23).setLocking(true);
                            ((ImageView) layoutsById.get(layoutIdSlot23).findViewById(com.tormeren.float_window.R.id.iv_locking)).setBackgroundResource(com.tormeren.float_window.R.drawable.floatingsetting_locking);
                        } else {
                            layoutsById.get(layoutIdSlot23).setLocking(false);
                            ((ImageView) layoutsById.get(layoutIdSlot23).findViewById(com.tormeren.float_window.R.id.iv_locking)).setBackgroundResource(com.tormeren.float_window.R.drawable.floatingsetting_notlocking);
                        }

                        ((SeekBar) layoutsById.get(layoutIdSlot23).findViewById(com.tormeren.float_window.R.id.seekbar_1)).setProgress(pkey.senty_x);
                        ((SeekBar) layoutsById.get(layoutIdSlot23).findViewById(com.tormeren.float_window.R.id.seekbar_2)).setProgress(pkey.senty_y);

                        // On the second device the panel and its right-joystick bar are shown
                        // again after the earlier hide. A saved value at 0 or above fills the bar,
                        // as the comment below shows.
                        if (secondDevice) {
                            layoutsById.get(layoutIdSlot23).setVisibility(View.VISIBLE);
                            layoutsById.get(layoutIdSlot23).findViewById(com.tormeren.float_window.R.id.layout_two_bar_right_joystick_associate).setVisibility(View.VISIBLE);

                            // A negative saved value falls back to progress 10. The label shows
                            // the value divided by 3, for example 30 shows "10.0".
                            if (pkey.senVisualRJsX > -1) {
                                ((SeekBar) layoutsById.get(layoutIdSlot23).findViewById(R.id.seekbar_right_joystick_associate_x)).setProgress(pkey.senVisualRJsX);
                                ((TextView) layoutsById.get(layoutIdSlot23).findViewById(R.id.value_right_joystick_associate_x)).setText(String.format("%.1f", pkey.senVisualRJsX / 3.0f));
                            } else {
                                ((SeekBar) layoutsById.get(layoutIdSlot23).findViewById(R.id.seekbar_right_joystick_associate_x)).setProgress(10);
                                ((TextView) layoutsById.get(layoutIdSlot23).findViewById(R.id.value_right_joystick_associate_x)).setText(String.format("%.1f", 10 / 3.0f));
                            }
                        }

                        position_1 = 1;
                        position_2 = 2;
                        break;
                    default:
                        position_1 = 0;
                        position_2 = 0;
                        break;
                }
            }

            AppLog.d("flydigitest initData pkey.toString():444");
            // A macro entry selects the macro panel and the key-type position after the last list
            // row: 5 with the second device and 4 without it. The final step turns that position
            // into a click on the action list.
            if (pmacro != null) {
                int layoutId;
                if (secondDevice) {
                    layoutId = layoutIdMacro;
                    position_1 = 5;
                } else {
                    layoutId = layoutIdCursor;
                    position_1 = 4;
                }
                if (layoutsById.get(layoutId) == null) {
                    createLayout(layoutId);
                }

                // The stop-key row and count are reset before the saved macro fills them, so a
                // macro without a stop key shows the empty state.
                resetMacroUI();

                macro = pmacro;
                // macro.type 0 to 2 selects the same row that submitKey turns back into
                // macro.type. Any other type leaves row 0.
                switch (macro.type) {
                    case 0:
                        position_2 = 0;
                        break;
                    case 1:
                        position_2 = 1;
                        break;
                    case 2:
                        position_2 = 2;
                        break;
                    default:
                }

                // -1 from convertKey means no stop key is set.
                int keyIdCancel = KeyConfigMapper.convertKey(pmacro.key_cancel, mode);
                // The stop key shows its icon only when it converts to a key id. The button text
                // switches between its two resource strings to match.
                if (keyIdCancel != -1) {
                    ((TextView) layoutsById.get(layoutId).findViewById(R.id.add_stop_key)).setText(context.getString(R.string.str_lib_text_315));
                    ((TextView) layoutsById.get(layoutId).findViewById(R.id.value_stop_key)).setVisibility(View.VISIBLE);

                    ((TextView) layoutsById.get(layoutId).findViewById(R.id.value_stop_key)).setBackgroundResource(KeyConfigMapper.getKeyIconRes(keyIdCancel, deviceType, mode));
                } else {
                    ((TextView) layoutsById.get(layoutId).findViewById(R.id.add_stop_key)).setText(context.getString(R.string.str_lib_text_319));
                    ((TextView) layoutsById.get(layoutId).findViewById(R.id.value_stop_key)).setVisibility(View.GONE);
                }

                // The count label is the number of macro steps followed by a fixed string, for
                // example "3" and the string for 3 steps.
                macroCountText.setText(macro.macro_keys.size() + context.getString(R.string.str_lib_text_355));
            }
        }

        AppLog.d("flydigitest initData pkey.toString():555");
        // selectedSubType is seeded with the saved row and firstSelection is raised, so the
        // restore step after the posted click selects this row instead of a default.
        selectedSubType = position_2;
        firstSelection = true;

        AppLog.d("flydigitestdata position_1:" + position_1 + " position_2:" + position_2);

        // The value is copied into a final local for the lambdas below.
        final int position = position_1;
        // Positions past the last key-type row mean a macro, which goes through the action list;
        // the rest click the key-type row. For example, a macro on the second device gives 5,
        // which clicks action row 0.
        if (secondDevice) {
            if (position > 4) {
                // Posted so the click happens after the lists have processed the data changes made
                // during construction or reload.
                actionList.post(() -> selectFirstActionItem());
            } else {
                keyTypeList.post(() -> clickKeyTypeItem(position));
            }
        } else {
            if (position > 3) {
                actionList.post(() -> selectFirstActionAltItem());
            } else {
                keyTypeList.post(() -> clickKeyTypeItemAlt(position));
            }
        }
    }

    /**
     * Fakes a tap on action row 0. The row view comes from the adapter only so that
     * performItemClick can run onActionSelected the same way a tap would.
     */
    private void selectFirstActionItem() {
        actionList.performItemClick(
                actionList.getAdapter().getView(0, null, null),
                0,
                keyTypeList.getItemIdAtPosition(0)
        );
    }

    /**
     * performItemClick calls the key-type item listener, onKeyTypeSelected, exactly as a user tap
     * would, with a freshly built row view for the position.
     */
    private void clickKeyTypeItem(int position) {
        keyTypeList.performItemClick(
                keyTypeList.getAdapter().getView(position, null, null),
                position,
                keyTypeList.getItemIdAtPosition(position)
        );
    }

    private void selectFirstActionAltItem() {
        actionList.performItemClick(
                actionList.getAdapter().getView(0, null, null),
                0,
                keyTypeList.getItemIdAtPosition(0)
        );
    }

    private void clickKeyTypeItemAlt(int position) {
        keyTypeList.performItemClick(
                keyTypeList.getAdapter().getView(position, null, null),
                position,
                keyTypeList.getItemIdAtPosition(position)
        );
    }

    /**
     * Inflates the overlay, wires every fixed view and the three lists, and adds the root to the
     * window manager, so the window is visible from construction on.
     */
    private void buildView() {
        rootLayout = (RelativeLayout) View.inflate(context,
                R.layout.service_floating_setting_key, null);

        waitClickLayout = rootLayout.findViewById(R.id.layout_wait_click);
        TextView waitClickText = (TextView) waitClickLayout.findViewById(R.id.wait_click_text);
        // The wait text depends on mode, which the constructor has already set before this call.
        waitClickText.setText(KeyConfigMapper.getWaitClickText(context, mode));
        // A tap on the wait overlay cancels the stop-key capture without changing the macro.
        waitClickLayout.setOnClickListener(view -> onWaitClickDismiss(view));

        titleText = (TextView) rootLayout.findViewById(R.id.tv_title);
        cancelText = (TextView) rootLayout.findViewById(R.id.tv_cancel);
        okText = (TextView) rootLayout.findViewById(R.id.tv_ok);
        // This object handles these taps in onClick, telling them apart by comparing the tapped
        // view with these fields.
        cancelText.setOnClickListener(this);
        okText.setOnClickListener(this);

        keyDisplayStateLayout = rootLayout.findViewById(R.id.key_display_state);
        keyDisplayStateImage = (ImageView) rootLayout.findViewById(R.id.key_display_state_image);
        keyDisplayStateText = (TextView) rootLayout.findViewById(R.id.key_display_state_text);
        keyDisplayStateLayout.setOnClickListener(this);

        questionLayout = rootLayout.findViewById(R.id.layout_question);
        questionDesc = (TextView) rootLayout.findViewById(R.id.question_desc);
        questionCloseButton = (Button) rootLayout.findViewById(R.id.layout_question_close);
        questionCloseButton.setOnClickListener(this);

        expandContainer = (RelativeLayout) rootLayout.findViewById(R.id.layout_relativeLayout);

        keyTypeList = (ListView) rootLayout.findViewById(R.id.listview_1);
        subTypeList = (ListView) rootLayout.findViewById(R.id.listview_2);
        actionList = (ListView) rootLayout.findViewById(R.id.listview_3);

        // The adapters get the name lists that loadOptionLists and the selection handlers later
        // clear and refill.
        keyTypeAdapter = new FirstLevelAdapter(context, keyTypeList, keyTypeNames, 1);
        subTypeAdapter = new FirstLevelAdapter(context, subTypeList, subTypeNames, 2);
        actionAdapter = new FirstLevelAdapter(context, actionList, actionNames, 1);

        keyTypeList.setAdapter(keyTypeAdapter);
        subTypeList.setAdapter(subTypeAdapter);
        actionList.setAdapter(actionAdapter);

        // Each list's item clicks, real or faked through performItemClick, go to the matching
        // handler below.
        keyTypeList.setOnItemClickListener((parent, view, position, id) -> onKeyTypeSelected(parent, view, position, id));
        subTypeList.setOnItemClickListener((parent, view, position, id) -> onSubTypeSelected(parent, view, position, id));
        actionList.setOnItemClickListener((parent, view, position, id) -> onActionSelected(parent, view, position, id));

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The overlay is added with the parameters from FloatWindowParamManager. destroyView
        // removes it again.
        windowManager.addView(rootLayout, FloatWindowParamManager.getFloatLayoutParam(true, true));
    }

    private void onWaitClickDismiss(View view) {
        waitingForKey = false;
        waitClickLayout.setVisibility(View.GONE);
    }

    /**
     * Selecting a key type clears the action highlight, rebuilds the sub-type names for that type
     * and schedules restoreSubSelection to hide rows and click one.
     */
    private void onKeyTypeSelected(AdapterView parent, View view, int position, long id) {
        // Index 100 is past every row here (no list has more than 8), so the action list loses its
        // highlight while a key type is chosen.
        actionAdapter.selectItem(100);
        keyTypeAdapter.selectItem(position);
        selectedKeyType = position;
        subTypeNames.clear();

        if (secondDevice) {
            for (int i = 0; i < subTypeLabelIdsShort[position].length; i++) {
                subTypeNames.add(context.getString(subTypeLabelIdsShort[position][i]));
            }
            // The second device gets an extra fourth row for key type 1 outside mode 2. That row
            // leads to panel 24, written as type 11.
            if (position == 1 && mode != 2) {
                subTypeNames.add(context.getString(R.string.str_lib_text_432));
            }
        } else {
            for (int i = 0; i < subTypeLabelIdsFull[position].length; i++) {
                subTypeNames.add(context.getString(subTypeLabelIdsFull[position][i]));
            }
        }
        subTypeAdapter.notifyDataSetChanged();

        // Delayed 10 ms on the list's queue so that the hide, show and click run after this
        // handler returns and the refreshed names are in place.
        subTypeList.postDelayed(() -> restoreSubSelection(), 10L);
    }

    /**
     * Shows every row, hides the rows that don't apply in this mode, then clicks either the saved
     * row or a default.
     */
    private void restoreSubSelection() {
        // Rows hidden for an earlier key type are shown again first, because the adapter keeps the
        // hide state by position.
        for (int i = 0; i < subTypeNames.size(); i++) {
            subTypeAdapter.showChild(i);
        }

        // Mode 2 on the second device hides rows 0 and 1 of key type 1, and restoreSubSelection's
        // default choice of row 2 agrees with that.
        if (mode == 2 && selectedKeyType == 1 && secondDevice) {
            subTypeAdapter.hideChild(0);
            subTypeAdapter.hideChild(1);
        }

        // Mode 2 leaves key type 2 with rows 0, 3 and 4 on the second device, and only row 0 on
        // the first device.
        if (mode == 2 && selectedKeyType == 2) {
            if (secondDevice) {
                subTypeAdapter.hideChild(1);
                subTypeAdapter.hideChild(2);
                subTypeAdapter.hideChild(5);
            } else {
                subTypeAdapter.hideChild(1);
                subTypeAdapter.hideChild(2);
                subTypeAdapter.hideChild(3);
                subTypeAdapter.hideChild(4);
                subTypeAdapter.hideChild(5);
            }
        } else {
            // Mode 1 hides row 0 of key type 1 on both devices, and also row 2 without the second
            // device.
            if (mode == 1 && selectedKeyType == 1) {
                if (!secondDevice) {
                    subTypeAdapter.hideChild(0);
                    subTypeAdapter.hideChild(2);
                } else {
                    subTypeAdapter.hideChild(0);
                }
            }
        }

        // After a load, the saved row is scrolled to and clicked once. Later key-type picks fall
        // through to the defaults below.
        if (firstSelection) {
            firstSelection = false;
            AppLog.d("flydigitest listview1 listview_2_current_position:" + selectedSubType);
            subTypeList.setSelection(selectedSubType);
            subTypeList.performItemClick(
                    subTypeList.getAdapter().getView(selectedSubType, null, null),
                    selectedSubType,
                    subTypeList.getItemIdAtPosition(selectedSubType));

        } else {
            // Default rows: row 1 for mode 1, key type 1 (row 0 is hidden); row 2 for mode 2 with
            // firmware 5790 or newer on any key type except 2; row 0 otherwise.
            if (mode == 1 && selectedKeyType == 1) {
                subTypeList.performItemClick(
                        subTypeList.getAdapter().getView(1, null, null),
                        1,
                        subTypeList.getItemIdAtPosition(1));
            } else {
                if (mode == 2 && DeviceHelper.parseVersion(connectState.firmwareVersion) >= 5790 && selectedKeyType != 2) {
                    subTypeList.performItemClick(
                            subTypeList.getAdapter().getView(2, null, null),
                            2,
                            subTypeList.getItemIdAtPosition(2));
                } else {
                    subTypeList.performItemClick(
                            subTypeList.getAdapter().getView(0, null, null),
                            0,
                            subTypeList.getItemIdAtPosition(0));
                }
            }
        }
    }

    /**
     * Shows the panel for the picked row and hides the display toggle for the macro panels. The
     * panel id comes from the key type and row.
     */
    private void onSubTypeSelected(AdapterView parent, View view, int position, long id) {
        selectedSubType = position;

        // Posted so that the highlight is applied after the click handling, including the faked
        // clicks from the restore methods.
        subTypeList.post(() -> highlightSubType(position));

        // Without the second device, key type 4 only comes from the action list and means the
        // macro panel 51, which has no display toggle.
        if (selectedKeyType == 4 && !secondDevice) {
            showLayout(layoutIdCursor);
            keyDisplayStateLayout.setVisibility(View.GONE);
        } else if (selectedKeyType == 5 && secondDevice) {
            showLayout(layoutIdMacro);
            keyDisplayStateLayout.setVisibility(View.GONE);
        } else {
            // For example, key type 1, row 3 gives 2 * 10 + 4 = 24, and key type 4, row 0 on the
            // second device gives 51, the cursor panel.
            int layoutId = (selectedKeyType + 1) * 10 + (position + 1);

            // On the second device, key type 0, row 2 means the panel-16 behaviour, so 13 becomes
            // 16.
            if (secondDevice && layoutId == 13) {
                layoutId += 3;
            }

            showLayout(layoutId);

            keyDisplayStateLayout.setVisibility(View.VISIBLE);
        }
    }

    private void highlightSubType(int position) {
        subTypeAdapter.selectItem(position);
    }

    /**
     * The action row makes the sub list show macro kinds, treats the pick as key type 5 (second
     * device) or 4 (first device), and schedules restoreActionSelection.
     */
    private void onActionSelected(AdapterView parent, View view, int position, long id) {
        // Index 100 clears the key-type highlight, the mirror of what onKeyTypeSelected does for
        // the action list.
        keyTypeAdapter.selectItem(100);
        actionAdapter.selectItem(position);

        if (secondDevice) {
            selectedKeyType = 5;
        } else {
            selectedKeyType = 4;
        }
        subTypeNames.clear();

        // Both devices use row 4 of the full table here, the three macro kinds, even though that
        // row holds other labels in the short table.
        for (int i = 0; i < subTypeLabelIdsFull[4].length; i++) {
            subTypeNames.add(context.getString(subTypeLabelIdsFull[4][i]));
        }
        subTypeAdapter.notifyDataSetChanged();

        subTypeList.post(() -> restoreActionSelection());
    }

    /**
     * Shows every macro row without hiding any, then clicks the saved macro type after a load or
     * row 0 otherwise.
     */
    private void restoreActionSelection() {
        for (int i = 0; i < subTypeNames.size(); i++) {
            subTypeAdapter.showChild(i);
        }

        if (firstSelection) {
            firstSelection = false;

            subTypeList.setSelection(selectedSubType);
            subTypeList.performItemClick(
                    subTypeList.getAdapter().getView(selectedSubType, null, null),
                    selectedSubType,
                    subTypeList.getItemIdAtPosition(selectedSubType));

        } else {
            subTypeList.performItemClick(
                    subTypeList.getAdapter().getView(0, null, null),
                    0,
                    subTypeList.getItemIdAtPosition(0));
        }
    }

    /**
     * Inflates the panel for an id, gives it that id (both the map key and the value bindLayout
     * switches on), adds it to the container and both collections, then binds its defaults. An id
     * no branch matches builds nothing, and bindLayout then returns at its null check.
     */
    private void createLayout(int layoutId) {
        // Without the second device, id 51 is built as a macro panel and starts hidden, so
        // showLayout reveals it only when the macro row is picked.
        if (layoutId == layoutIdCursor && !secondDevice) {
            ExpandRelativeLayout macroPanel = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_macro, null);
            macroPanel.setId(layoutIdCursor);
            macroPanel.setVisibility(View.GONE);
            expandContainer.addView(macroPanel);
            expandLayouts.add(macroPanel);
            layoutsById.put(layoutIdCursor, macroPanel);

            TextView stopKeyText = (TextView) macroPanel.findViewById(R.id.add_stop_key);
            // The same stop-key toggle as onMacroStopKeyClick, but for panel 51: while no stop key
            // is shown it starts waiting for a key report, otherwise it clears the stop key.
            stopKeyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView stopValue = (TextView) layoutsById.get(layoutIdCursor).findViewById(R.id.value_stop_key);
                    if (stopValue.getVisibility() == View.GONE) {
                        waitingForKey = true;
                        waitClickLayout.setVisibility(View.VISIBLE);
                    } else {
                        ((TextView) layoutsById.get(layoutIdCursor).findViewById(R.id.add_stop_key)).setText(context.getString(R.string.str_lib_text_319));
                        ((TextView) layoutsById.get(layoutIdCursor).findViewById(R.id.value_stop_key)).setVisibility(View.GONE);

                        if (macro == null) {
                            macro = new CFGPropertyMacro();
                        }
                        // 255 is the cancel-key id written when the stop key is cleared.
                        // onBluetoothData writes a real key code instead.
                        macro.key_id_cancel = 255;
                        macro.key_cancel = "";
                    }
                }
            });

            TextView macroDescText = (TextView) macroPanel.findViewById(R.id.desc);
            macroDescText.setText(context.getString(R.string.str_lib_text_226));

            macroCountText = (TextView) macroPanel.findViewById(R.id.tv_macro_number);

            Button editMacroButton = (Button) macroPanel.findViewById(R.id.btn_edit_macro);
            editMacroButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (macro == null) {
                        macro = new CFGPropertyMacro();
                    }
                    // With the macro count at 100, only a macro that already has steps may be
                    // opened. A new one shows a limit message and the window stays open.
                    if (FloatSettingState.macroCount == 100 && macro.macro_keys.size() == 0)
                        ToastUtils.show(context.getString(R.string.str_lib_text_295));
                    else {
                        // A new macro gets the edited key's id and one empty step before the
                        // editor opens, so the editor always receives at least one step.
                        if (macro.macro_keys.size() == 0) {
                            macro.key_id = keyId;

                            CFGSubPropertyMacro emptyStep = new CFGSubPropertyMacro();
                            macro.macro_keys.add(emptyStep);

                            if (macroEditor != null) {
                                macroEditor.dismiss();
                            }
                            macroEditor = new MacroEditor(context, macroHandler, macro,
                                    secondDevice, deviceType, floatWindowSize, connectState, mode);
                        } else {
                            if (macroEditor != null) {
                                macroEditor.dismiss();
                            }
                            macroEditor = new MacroEditor(context, macroHandler, macro,
                                    secondDevice, deviceType, floatWindowSize, connectState, mode);
                        }
                        // This window hides while the editor is open. macroHandler shows it again
                        // when the editor reports back.
                        hideWindow();
                        handler.sendEmptyMessage(110);
                    }
                }
            });
        } else if (layoutId == layoutIdCursor) {
            // On the second device, id 51 is the cursor-control panel. It reuses the key layout
            // with the checkbox_3 area shown and the lower check row and divider hidden.
            ExpandRelativeLayout cursorControl = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            cursorControl.findViewById(R.id.layout_checkbox_3).setVisibility(View.VISIBLE);
            cursorControl.findViewById(R.id.ll_down_check).setVisibility(View.GONE);
            cursorControl.findViewById(R.id.view_divider).setVisibility(View.GONE);
            cursorControl.setId(layoutIdCursor);
            expandContainer.addView(cursorControl);
            expandLayouts.add(cursorControl);
            layoutsById.put(layoutIdCursor, cursorControl);
            layoutsById.get(layoutIdCursor).findViewById(R.id.text_right_joystick_associate_title).setVisibility(View.GONE);
            // Mode 1 drops the right-joystick bars and uses a different notice text. Other modes
            // show the bars.
            if (mode == 1) {
                cursorControl.findViewById(R.id.layout_two_bar_right_joystick_associate).setVisibility(View.GONE);
                ((TextView) cursorControl.findViewById(R.id.desc)).setText(R.string.cursor_control_notice_keyboard_mouse);
            } else {
                cursorControl.findViewById(R.id.layout_two_bar_right_joystick_associate).setVisibility(View.VISIBLE);
                ((TextView) cursorControl.findViewById(R.id.desc)).setText(R.string.cursor_control_notice);
            }
        } else if (layoutId == layoutIdMacro) {
            // The second device's macro panel works like the first device's panel 51 but with
            // method-reference listeners, and it also starts hidden.
            ExpandRelativeLayout macroLayout = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_macro, null);
            macroLayout.setId(layoutIdMacro);
            macroLayout.setVisibility(View.GONE);
            expandContainer.addView(macroLayout);
            expandLayouts.add(macroLayout);
            layoutsById.put(layoutIdMacro, macroLayout);
            macroLayout.findViewById(R.id.add_stop_key).setOnClickListener(view -> onMacroStopKeyClick(view));
            ((TextView) macroLayout.findViewById(R.id.desc)).setText(context.getString(R.string.str_lib_text_226));
            macroCountText = (TextView) macroLayout.findViewById(R.id.tv_macro_number);
            ((Button) macroLayout.findViewById(R.id.btn_edit_macro)).setOnClickListener(view -> onEditMacroClick(view));
        } else if (layoutId == layoutIdSlot11) {
            // Panel 11 hides the whole two-bar area and carries only a description.
            ExpandRelativeLayout normal = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            normal.setId(layoutIdSlot11);
            normal.findViewById(com.tormeren.float_window.R.id.layout_two_bar).setVisibility(View.GONE);
            expandContainer.addView(normal);
            expandLayouts.add(normal);
            layoutsById.put(layoutIdSlot11, normal);

            TextView normalDesc = (TextView) normal.findViewById(R.id.desc);
            normalDesc.setText(context.getString(R.string.str_lib_text_201));
        } else if (layoutId == layoutIdSlot12) {
            // Panel 12 keeps a single bar. bindLayout later gives it the 0 to 9 range of
            // click_times.
            ExpandRelativeLayout multiClick = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            multiClick.setId(layoutIdSlot12);
            multiClick.findViewById(com.tormeren.float_window.R.id.layout_bar_2).setVisibility(View.GONE);
            multiClick.findViewById(com.tormeren.float_window.R.id.tv_2).setVisibility(View.GONE);
            multiClick.findViewById(com.tormeren.float_window.R.id.layout_tip_2).setVisibility(View.GONE);
            multiClick.findViewById(com.tormeren.float_window.R.id.layout_locking).setVisibility(View.GONE);
            multiClick.findViewById(com.tormeren.float_window.R.id.layout_tip_1).setVisibility(View.GONE);
            multiClick.findViewById(com.tormeren.float_window.R.id.layout_tip_2).setVisibility(View.GONE);
            ((TextView) multiClick.findViewById(com.tormeren.float_window.R.id.tv_1)).setText(context.getString(R.string.str_lib_text_89));
            expandContainer.addView(multiClick);
            expandLayouts.add(multiClick);
            layoutsById.put(layoutIdSlot12, multiClick);

            TextView multiClickDesc = (TextView) multiClick.findViewById(R.id.desc);
            multiClickDesc.setText(context.getString(R.string.str_lib_text_202));
        } else if (layoutId == layoutIdSlot13) {
            // Panels 13, 14 and 15 each keep one bar and show its unit. bindLayout gives them the
            // 0.04 unit used for durations.
            ExpandRelativeLayout longPress = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            longPress.setId(layoutIdSlot13);
            longPress.findViewById(com.tormeren.float_window.R.id.layout_bar_2).setVisibility(View.GONE);
            longPress.findViewById(com.tormeren.float_window.R.id.tv_2).setVisibility(View.GONE);
            longPress.findViewById(com.tormeren.float_window.R.id.layout_locking).setVisibility(View.GONE);
            longPress.findViewById(com.tormeren.float_window.R.id.layout_tip_1).setVisibility(View.GONE);
            longPress.findViewById(com.tormeren.float_window.R.id.layout_tip_2).setVisibility(View.GONE);
            ((TextView) longPress.findViewById(com.tormeren.float_window.R.id.tv_1)).setText(context.getString(R.string.str_lib_text_356));
            longPress.findViewById(com.tormeren.float_window.R.id.unit_1).setVisibility(View.VISIBLE);
            expandContainer.addView(longPress);
            expandLayouts.add(longPress);
            layoutsById.put(layoutIdSlot13, longPress);

            TextView longPressDesc = (TextView) longPress.findViewById(R.id.desc);
            longPressDesc.setText(context.getString(R.string.str_lib_text_203));
        } else if (layoutId == layoutIdSlot14) {
            ExpandRelativeLayout longPressToggle = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            longPressToggle.setId(layoutIdSlot14);
            longPressToggle.findViewById(com.tormeren.float_window.R.id.layout_bar_2).setVisibility(View.GONE);
            longPressToggle.findViewById(com.tormeren.float_window.R.id.tv_2).setVisibility(View.GONE);
            longPressToggle.findViewById(com.tormeren.float_window.R.id.layout_locking).setVisibility(View.GONE);
            longPressToggle.findViewById(com.tormeren.float_window.R.id.layout_tip_1).setVisibility(View.GONE);
            longPressToggle.findViewById(com.tormeren.float_window.R.id.layout_tip_2).setVisibility(View.GONE);
            ((TextView) longPressToggle.findViewById(com.tormeren.float_window.R.id.tv_1)).setText(context.getString(R.string.str_lib_text_356));
            longPressToggle.findViewById(com.tormeren.float_window.R.id.unit_1).setVisibility(View.VISIBLE);
            expandContainer.addView(longPressToggle);
            expandLayouts.add(longPressToggle);
            layoutsById.put(layoutIdSlot14, longPressToggle);

            TextView longPressToggleDesc = (TextView) longPressToggle.findViewById(R.id.desc);
            longPressToggleDesc.setText(context.getString(R.string.str_lib_text_204));
        } else if (layoutId == layoutIdSlot15) {
            ExpandRelativeLayout doublePress = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            doublePress.setId(layoutIdSlot15);
            doublePress.findViewById(com.tormeren.float_window.R.id.layout_bar_2).setVisibility(View.GONE);
            doublePress.findViewById(com.tormeren.float_window.R.id.tv_2).setVisibility(View.GONE);
            doublePress.findViewById(com.tormeren.float_window.R.id.layout_locking).setVisibility(View.GONE);
            doublePress.findViewById(com.tormeren.float_window.R.id.layout_tip_1).setVisibility(View.GONE);
            doublePress.findViewById(com.tormeren.float_window.R.id.layout_tip_2).setVisibility(View.GONE);
            ((TextView) doublePress.findViewById(com.tormeren.float_window.R.id.tv_1)).setText(context.getString(R.string.str_lib_text_356));
            doublePress.findViewById(com.tormeren.float_window.R.id.unit_1).setVisibility(View.VISIBLE);
            expandContainer.addView(doublePress);
            expandLayouts.add(doublePress);
            layoutsById.put(layoutIdSlot15, doublePress);

            TextView doublePressDesc = (TextView) doublePress.findViewById(R.id.desc);
            doublePressDesc.setText(context.getString(R.string.str_lib_text_229));
        } else if (layoutId == layoutIdSlot16) {
            // Panel 16 has no bars; submitKey writes a fixed duration of 5 for it.
            ExpandRelativeLayout rapidFire = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            rapidFire.setId(layoutIdSlot16);
            rapidFire.findViewById(com.tormeren.float_window.R.id.layout_two_bar).setVisibility(View.GONE);
            expandContainer.addView(rapidFire);
            expandLayouts.add(rapidFire);
            layoutsById.put(layoutIdSlot16, rapidFire);

            TextView rapidFireDesc = (TextView) rapidFire.findViewById(R.id.desc);
            rapidFireDesc.setText(context.getString(R.string.str_lib_text_230));
        } else if (layoutId == layoutIdSlot21) {
            // Panel 21 has two linked sensitivity bars. On the second device it adds the
            // association checkbox and two right-joystick bars.
            ExpandRelativeLayout virtualPad = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            virtualPad.setId(layoutIdSlot21);
            ((TextView) virtualPad.findViewById(com.tormeren.float_window.R.id.tv_1)).setText(context.getString(R.string.str_lib_text_142));
            ((TextView) virtualPad.findViewById(com.tormeren.float_window.R.id.tv_2)).setText(context.getString(R.string.str_lib_text_140));
            expandContainer.addView(virtualPad);
            expandLayouts.add(virtualPad);
            layoutsById.put(layoutIdSlot21, virtualPad);
            TextView virtualPadDesc = (TextView) virtualPad.findViewById(R.id.desc);
            virtualPadDesc.setText(context.getString(R.string.str_lib_text_205));

            // The 0 to 255 bars start at 40 and 20 with the box ticked. Its click listener is set
            // here, before the bindLayout at the end of this method, so bindLayout's own
            // checkbox_3 listener is not attached.
            if (secondDevice) {
                virtualPad.findViewById(R.id.layout_checkbox_3).setVisibility(View.VISIBLE);
                virtualPad.findViewById(R.id.question_right_joystick_association).setOnClickListener(view -> showRightJoystickNotice(view));
                layoutsById.get(layoutIdSlot21).findViewById(R.id.layout_two_bar_right_joystick_associate).setVisibility(View.VISIBLE);
                layoutsById.get(layoutIdSlot21).setValue_3(0);

                ((TextView) layoutsById.get(layoutIdSlot21).findViewById(R.id.checkbox_3_name)).setText(context.getString(R.string.str_lib_text_357));
                ((TextView) layoutsById.get(layoutIdSlot21).findViewById(R.id.value_right_joystick_associate_x)).setText("0");
                ((TextView) layoutsById.get(layoutIdSlot21).findViewById(R.id.value_right_joystick_associate_y)).setText("0");
                ((ImageView) layoutsById.get(layoutIdSlot21).findViewById(R.id.checkbox_3_image)).setTag(true);
                ((ImageView) layoutsById.get(layoutIdSlot21).findViewById(R.id.checkbox_3_image)).setBackgroundResource(R.drawable.floatingsetting_checkbox_yes);

                ((SeekBar) layoutsById.get(layoutIdSlot21).findViewById(R.id.seekbar_right_joystick_associate_x)).setMax(255);
                ((SeekBar) layoutsById.get(layoutIdSlot21).findViewById(R.id.seekbar_right_joystick_associate_y)).setMax(255);
                ((SeekBar) layoutsById.get(layoutIdSlot21).findViewById(R.id.seekbar_right_joystick_associate_x)).setProgress(40);
                ((TextView) layoutsById.get(layoutIdSlot21).findViewById(R.id.value_right_joystick_associate_x)).setText(String.valueOf(40));

                ((SeekBar) layoutsById.get(layoutIdSlot21).findViewById(R.id.seekbar_right_joystick_associate_y)).setProgress(20);
                ((TextView) layoutsById.get(layoutIdSlot21).findViewById(R.id.value_right_joystick_associate_y)).setText(String.valueOf(20));

                layoutsById.get(layoutIdSlot21).findViewById(R.id.text_right_joystick_associate_title).setVisibility(View.VISIBLE);
                layoutsById.get(layoutIdSlot21).findViewById(R.id.view_divider).setVisibility(View.GONE);

                ImageView checkbox_3_image = (ImageView) layoutsById.get(layoutIdSlot21).findViewById(R.id.checkbox_3_image);
                checkbox_3_image.setTag(true);
                checkbox_3_image.setOnClickListener(view -> toggleRightJoystickSlot21(checkbox_3_image, view));
                layoutsById.get(layoutIdSlot21).setValue_3(0);
            }
        } else if (layoutId == layoutIdSlot22) {
            // Panel 22 has two sensitivity bars and a third bar, seekbar_3, whose value is kept in
            // guaValue. The second device adds right-joystick controls outside mode 1, and the
            // first device shows layout_gua instead.
            ExpandRelativeLayout virtualGua = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            virtualGua.setId(layoutIdSlot22);
            ((TextView) virtualGua.findViewById(com.tormeren.float_window.R.id.tv_1)).setText(context.getString(R.string.str_lib_text_142));
            ((TextView) virtualGua.findViewById(com.tormeren.float_window.R.id.tv_2)).setText(context.getString(R.string.str_lib_text_140));
            expandContainer.addView(virtualGua);
            expandLayouts.add(virtualGua);
            layoutsById.put(layoutIdSlot22, virtualGua);

            TextView virtualGuaDesc = (TextView) virtualGua.findViewById(R.id.desc);
            virtualGuaDesc.setText(context.getString(R.string.str_lib_text_206));

            if (secondDevice) {
                layoutsById.get(layoutIdSlot22).findViewById(R.id.text_right_joystick_associate_title).setVisibility(View.VISIBLE);
                layoutsById.get(layoutIdSlot22).findViewById(R.id.view_divider).setVisibility(View.GONE);
                // In mode 1 the second device's association checkbox is hidden, and no listener is
                // set for it here.
                if (mode == 1) {
                    virtualGua.findViewById(R.id.layout_checkbox_3).setVisibility(View.GONE);
                } else {
                    layoutsById.get(layoutIdSlot22).findViewById(R.id.layout_two_bar_right_joystick_associate).setVisibility(View.VISIBLE);
                    layoutsById.get(layoutIdSlot22).setValue_3(0);

                    ((TextView) layoutsById.get(layoutIdSlot22).findViewById(R.id.value_right_joystick_associate_x)).setText("0");
                    ((TextView) layoutsById.get(layoutIdSlot22).findViewById(R.id.value_right_joystick_associate_y)).setText("0");
                    ((ImageView) layoutsById.get(layoutIdSlot22).findViewById(R.id.checkbox_3_image)).setTag(true);
                    ((ImageView) layoutsById.get(layoutIdSlot22).findViewById(R.id.checkbox_3_image)).setBackgroundResource(R.drawable.floatingsetting_checkbox_yes);

                    ((SeekBar) layoutsById.get(layoutIdSlot22).findViewById(R.id.seekbar_right_joystick_associate_x)).setMax(255);
                    ((SeekBar) layoutsById.get(layoutIdSlot22).findViewById(R.id.seekbar_right_joystick_associate_y)).setMax(255);
                    ((SeekBar) layoutsById.get(layoutIdSlot22).findViewById(R.id.seekbar_right_joystick_associate_x)).setProgress(40);
                    ((TextView) layoutsById.get(layoutIdSlot22).findViewById(R.id.value_right_joystick_associate_x)).setText(String.valueOf(40));
                    ((SeekBar) layoutsById.get(layoutIdSlot22).findViewById(R.id.seekbar_right_joystick_associate_y)).setProgress(20);
                    ((TextView) layoutsById.get(layoutIdSlot22).findViewById(R.id.value_right_joystick_associate_y)).setText(String.valueOf(20));

                    virtualGua.findViewById(R.id.layout_checkbox_3).setVisibility(View.VISIBLE);
                    virtualGua.findViewById(R.id.question_right_joystick_association).setOnClickListener(view -> showRightJoystickNoticeAlt(view));
                    ((TextView) layoutsById.get(layoutIdSlot22).findViewById(R.id.checkbox_3_name)).setText(context.getString(R.string.str_lib_text_357));
                    ImageView checkbox_3_image = (ImageView) layoutsById.get(layoutIdSlot22).findViewById(R.id.checkbox_3_image);
                    // This listener also hides or shows the right-joystick bars, unlike the one on
                    // panel 21.
                    checkbox_3_image.setOnClickListener(view -> toggleRightJoystickSlot22(checkbox_3_image, virtualGua, view));
                }
            } else {
                virtualGua.findViewById(R.id.layout_gua).setVisibility(View.VISIBLE);
            }

            virtualGua.findViewById(R.id.layout_gua_cover).setVisibility(View.GONE);

            ImageView questionGua = (ImageView) virtualGua.findViewById(R.id.question_gua);
            SeekBar seekbar3 = (SeekBar) virtualGua.findViewById(R.id.seekbar_3);
            TextView value3 = (TextView) virtualGua.findViewById(R.id.value_3);
            Button buttonMinus3 = (Button) virtualGua.findViewById(R.id.btn_minus_3);
            Button buttonPlus3 = (Button) virtualGua.findViewById(R.id.btn_plus_3);
            questionGua.setOnClickListener(view -> showGuaHelp(view));
            buttonPlus3.setOnClickListener(view -> increaseProgress(seekbar3, view));
            buttonMinus3.setOnClickListener(view -> decreaseProgress(seekbar3, view));
            // The seekbar_3 listener keeps the label and guaValue in step with the bar on every
            // progress change.
            seekbar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    value3.setText(String.valueOf(progress));
                    guaValue = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        } else if (layoutId == layoutIdSlot23) {
            // The second device uses its own assistance layout for id 23. The first device reuses
            // the key layout with a single bar for radius.
            if (secondDevice) {
                createAssistFireLayout();
            } else {
                ExpandRelativeLayout assistFire = (ExpandRelativeLayout) View.inflate(context,
                        R.layout.layout_floatingsetting_tool_key, null);
                assistFire.setId(layoutIdSlot23);
                assistFire.findViewById(com.tormeren.float_window.R.id.layout_bar_2).setVisibility(View.GONE);
                assistFire.findViewById(com.tormeren.float_window.R.id.tv_2).setVisibility(View.GONE);
                assistFire.findViewById(com.tormeren.float_window.R.id.layout_tip_2).setVisibility(View.GONE);
                assistFire.findViewById(com.tormeren.float_window.R.id.layout_locking).setVisibility(View.GONE);
                ((TextView) assistFire.findViewById(com.tormeren.float_window.R.id.tv_1)).setText(context.getString(R.string.str_lib_text_86));
                expandContainer.addView(assistFire);
                expandLayouts.add(assistFire);
                layoutsById.put(layoutIdSlot23, assistFire);

                TextView assistFireDesc = (TextView) assistFire.findViewById(R.id.desc);
                assistFireDesc.setText(context.getString(R.string.str_lib_text_232));
            }
        } else if (layoutId == layoutIdSlot24) {
            // Panel 24 has no bars; submitKey writes type 11 with no values.
            ExpandRelativeLayout assistSubmit = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            assistSubmit.setId(layoutIdSlot24);
            assistSubmit.findViewById(com.tormeren.float_window.R.id.layout_two_bar).setVisibility(View.GONE);
            expandContainer.addView(assistSubmit);
            expandLayouts.add(assistSubmit);
            layoutsById.put(layoutIdSlot24, assistSubmit);

            TextView assistSubmitDesc = (TextView) assistSubmit.findViewById(R.id.desc);
            assistSubmitDesc.setText(context.getString(R.string.str_lib_text_243));
        } else if (layoutId == layoutIdSlot31) {
            // Panels 31, 32 and 33 each keep one radius bar plus the two checkboxes whose values
            // add up to js_link.
            ExpandRelativeLayout joystickLock = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            joystickLock.setId(layoutIdSlot31);
            joystickLock.findViewById(com.tormeren.float_window.R.id.layout_bar_2).setVisibility(View.GONE);
            joystickLock.findViewById(com.tormeren.float_window.R.id.tv_2).setVisibility(View.GONE);
            joystickLock.findViewById(com.tormeren.float_window.R.id.layout_locking).setVisibility(View.GONE);
            joystickLock.findViewById(com.tormeren.float_window.R.id.layout_tip_1).setVisibility(View.GONE);
            joystickLock.findViewById(com.tormeren.float_window.R.id.layout_tip_2).setVisibility(View.GONE);
            joystickLock.findViewById(com.tormeren.float_window.R.id.layout_checkbox).setVisibility(View.VISIBLE);
            ((TextView) joystickLock.findViewById(com.tormeren.float_window.R.id.tv_1)).setText(context.getString(R.string.str_lib_text_85));
            expandContainer.addView(joystickLock);
            expandLayouts.add(joystickLock);
            layoutsById.put(layoutIdSlot31, joystickLock);

            TextView joystickLockDesc = (TextView) joystickLock.findViewById(R.id.desc);
            joystickLockDesc.setText(context.getString(R.string.str_lib_text_207));
        } else if (layoutId == layoutIdSlot32) {
            ExpandRelativeLayout virtualJoystick = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            virtualJoystick.setId(layoutIdSlot32);
            virtualJoystick.findViewById(com.tormeren.float_window.R.id.layout_bar_2).setVisibility(View.GONE);
            virtualJoystick.findViewById(com.tormeren.float_window.R.id.tv_2).setVisibility(View.GONE);
            virtualJoystick.findViewById(com.tormeren.float_window.R.id.layout_locking).setVisibility(View.GONE);
            virtualJoystick.findViewById(com.tormeren.float_window.R.id.layout_tip_1).setVisibility(View.GONE);
            virtualJoystick.findViewById(com.tormeren.float_window.R.id.layout_tip_2).setVisibility(View.GONE);
            virtualJoystick.findViewById(com.tormeren.float_window.R.id.layout_checkbox).setVisibility(View.VISIBLE);
            ((TextView) virtualJoystick.findViewById(com.tormeren.float_window.R.id.tv_1)).setText(context.getString(R.string.str_lib_text_85));
            expandContainer.addView(virtualJoystick);
            expandLayouts.add(virtualJoystick);
            layoutsById.put(layoutIdSlot32, virtualJoystick);

            TextView virtualJoystickDesc = (TextView) virtualJoystick.findViewById(R.id.desc);
            virtualJoystickDesc.setText(context.getString(R.string.str_lib_text_208));
        } else if (layoutId == layoutIdSlot33) {
            ExpandRelativeLayout xwatch = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            xwatch.setId(layoutIdSlot33);
            xwatch.findViewById(com.tormeren.float_window.R.id.layout_bar_2).setVisibility(View.GONE);
            xwatch.findViewById(com.tormeren.float_window.R.id.tv_2).setVisibility(View.GONE);
            xwatch.findViewById(com.tormeren.float_window.R.id.layout_locking).setVisibility(View.GONE);
            xwatch.findViewById(com.tormeren.float_window.R.id.layout_tip_1).setVisibility(View.GONE);
            xwatch.findViewById(com.tormeren.float_window.R.id.layout_tip_2).setVisibility(View.GONE);
            xwatch.findViewById(com.tormeren.float_window.R.id.layout_checkbox).setVisibility(View.VISIBLE);
            ((TextView) xwatch.findViewById(com.tormeren.float_window.R.id.tv_1)).setText(context.getString(R.string.str_lib_text_85));
            expandContainer.addView(xwatch);
            expandLayouts.add(xwatch);
            layoutsById.put(layoutIdSlot33, xwatch);

            TextView xwatchDesc = (TextView) xwatch.findViewById(R.id.desc);
            xwatchDesc.setText(context.getString(R.string.str_lib_text_209));
        } else if (layoutId == layoutIdSlot34) {
            // Panel 34 has no bars. Device type 0 swaps in a different description.
            ExpandRelativeLayout virtualGyroscope = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            virtualGyroscope.setId(layoutIdSlot34);
            virtualGyroscope.findViewById(com.tormeren.float_window.R.id.layout_two_bar).setVisibility(View.GONE);
            expandContainer.addView(virtualGyroscope);
            expandLayouts.add(virtualGyroscope);
            layoutsById.put(layoutIdSlot34, virtualGyroscope);

            TextView virtualGyroscopeDesc = (TextView) virtualGyroscope.findViewById(R.id.desc);
            virtualGyroscopeDesc.setText(context.getString(R.string.str_lib_text_210));
            if (DeviceHelper.getDeviceType(deviceType) == 0) {
                virtualGyroscopeDesc.setText(context.getString(R.string.str_lib_text_241));
            }
        } else if (layoutId == layoutIdSlot35) {
            // Panel 35 has one radius bar and checkbox_3, whose value_3 of 17 or 1 becomes js_link
            // for type 8. Device type 0 changes the bar label and the description.
            ExpandRelativeLayout cameraLock = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            cameraLock.setId(layoutIdSlot35);
            cameraLock.findViewById(com.tormeren.float_window.R.id.layout_bar_2).setVisibility(View.GONE);
            cameraLock.findViewById(com.tormeren.float_window.R.id.tv_2).setVisibility(View.GONE);
            cameraLock.findViewById(com.tormeren.float_window.R.id.layout_locking).setVisibility(View.GONE);
            cameraLock.findViewById(com.tormeren.float_window.R.id.layout_tip_2).setVisibility(View.GONE);
            ((TextView) cameraLock.findViewById(com.tormeren.float_window.R.id.tv_1)).setText(context.getString(R.string.str_lib_text_86));
            expandContainer.addView(cameraLock);
            expandLayouts.add(cameraLock);
            layoutsById.put(layoutIdSlot35, cameraLock);

            TextView cameraLockDesc = (TextView) cameraLock.findViewById(R.id.desc);
            cameraLockDesc.setText(context.getString(R.string.str_lib_text_211));
            if (DeviceHelper.getDeviceType(deviceType) == 0) {
                ((TextView) cameraLock.findViewById(com.tormeren.float_window.R.id.tv_1)).setText(context.getString(R.string.str_lib_text_429));
                cameraLockDesc.setText(context.getString(R.string.str_lib_text_242));
            }

            ((TextView) layoutsById.get(layoutIdSlot35).findViewById(R.id.checkbox_3_name)).setText(context.getString(R.string.str_lib_text_358));
            ImageView checkboxBasic = (ImageView) layoutsById.get(layoutIdSlot35).findViewById(R.id.checkbox_3_image);
            checkboxBasic.setTag(false);
            checkboxBasic.setOnClickListener(view -> toggleSlot35Checkbox(checkboxBasic, view));
            // The panel starts ticked with value_3 17, which bindLayout sets again every time this
            // panel is rebound.
            layoutsById.get(layoutIdSlot35).setValue_3(17);
            ((ImageView) layoutsById.get(layoutIdSlot35).findViewById(R.id.checkbox_3_image)).setTag(true);
            ((ImageView) layoutsById.get(layoutIdSlot35).findViewById(R.id.checkbox_3_image)).setBackgroundResource(R.drawable.floatingsetting_checkbox_yes);
        } else if (layoutId == layoutIdSlot36) {
            // Panel 36 has no bars and only carries a description.
            ExpandRelativeLayout gyroscopeDrift = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            gyroscopeDrift.setId(layoutIdSlot36);
            gyroscopeDrift.findViewById(com.tormeren.float_window.R.id.layout_two_bar).setVisibility(View.GONE);
            expandContainer.addView(gyroscopeDrift);
            expandLayouts.add(gyroscopeDrift);
            layoutsById.put(layoutIdSlot36, gyroscopeDrift);

            TextView gyroscopeDriftDesc = (TextView) gyroscopeDrift.findViewById(R.id.desc);
            gyroscopeDriftDesc.setText(context.getString(R.string.str_lib_text_212));
        } else if (layoutId == layoutIdSlot41) {
            // Panels 41 to 48 share one setup: a range bar and a duration bar with visible unit,
            // and no lock. The panel id alone decides which angle submitKey writes.
            ExpandRelativeLayout mouseUp = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            mouseUp.setId(layoutIdSlot41);
            mouseUp.findViewById(com.tormeren.float_window.R.id.layout_locking).setVisibility(View.GONE);
            ((TextView) mouseUp.findViewById(com.tormeren.float_window.R.id.tv_1)).setText(context.getString(R.string.str_lib_text_359));
            ((TextView) mouseUp.findViewById(com.tormeren.float_window.R.id.tv_2)).setText(context.getString(R.string.str_lib_text_360));
            ((TextView) mouseUp.findViewById(com.tormeren.float_window.R.id.tip_left_1)).setText(context.getString(R.string.str_lib_text_317));
            ((TextView) mouseUp.findViewById(com.tormeren.float_window.R.id.tip_right_1)).setText(context.getString(R.string.str_lib_text_318));
            ((TextView) mouseUp.findViewById(com.tormeren.float_window.R.id.tip_left_2)).setText(context.getString(R.string.str_lib_text_139));
            ((TextView) mouseUp.findViewById(com.tormeren.float_window.R.id.tip_right_2)).setText(context.getString(R.string.str_lib_text_138));
            mouseUp.findViewById(com.tormeren.float_window.R.id.unit_2).setVisibility(View.VISIBLE);
            expandContainer.addView(mouseUp);
            expandLayouts.add(mouseUp);
            layoutsById.put(layoutIdSlot41, mouseUp);

            TextView mouseUpDesc = (TextView) mouseUp.findViewById(R.id.desc);
            mouseUpDesc.setText(context.getString(R.string.str_lib_text_213));
        } else if (layoutId == layoutIdSlot42) {
            ExpandRelativeLayout mouseLeft = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            mouseLeft.setId(layoutIdSlot42);
            mouseLeft.findViewById(com.tormeren.float_window.R.id.layout_locking).setVisibility(View.GONE);
            ((TextView) mouseLeft.findViewById(com.tormeren.float_window.R.id.tv_1)).setText(context.getString(R.string.str_lib_text_359));
            ((TextView) mouseLeft.findViewById(com.tormeren.float_window.R.id.tv_2)).setText(context.getString(R.string.str_lib_text_360));
            ((TextView) mouseLeft.findViewById(com.tormeren.float_window.R.id.tip_left_1)).setText(context.getString(R.string.str_lib_text_317));
            ((TextView) mouseLeft.findViewById(com.tormeren.float_window.R.id.tip_right_1)).setText(context.getString(R.string.str_lib_text_318));
            ((TextView) mouseLeft.findViewById(com.tormeren.float_window.R.id.tip_left_2)).setText(context.getString(R.string.str_lib_text_139));
            ((TextView) mouseLeft.findViewById(com.tormeren.float_window.R.id.tip_right_2)).setText(context.getString(R.string.str_lib_text_138));
            mouseLeft.findViewById(com.tormeren.float_window.R.id.unit_2).setVisibility(View.VISIBLE);
            expandContainer.addView(mouseLeft);
            expandLayouts.add(mouseLeft);
            layoutsById.put(layoutIdSlot42, mouseLeft);

            TextView mouseLeftDesc = (TextView) mouseLeft.findViewById(R.id.desc);
            mouseLeftDesc.setText(context.getString(R.string.str_lib_text_214));
        } else if (layoutId == layoutIdSlot43) {
            ExpandRelativeLayout mouseDown = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            mouseDown.setId(layoutIdSlot43);
            mouseDown.findViewById(com.tormeren.float_window.R.id.layout_locking).setVisibility(View.GONE);
            ((TextView) mouseDown.findViewById(com.tormeren.float_window.R.id.tv_1)).setText(context.getString(R.string.str_lib_text_359));
            ((TextView) mouseDown.findViewById(com.tormeren.float_window.R.id.tv_2)).setText(context.getString(R.string.str_lib_text_360));
            ((TextView) mouseDown.findViewById(com.tormeren.float_window.R.id.tip_left_1)).setText(context.getString(R.string.str_lib_text_317));
            ((TextView) mouseDown.findViewById(com.tormeren.float_window.R.id.tip_right_1)).setText(context.getString(R.string.str_lib_text_318));
            ((TextView) mouseDown.findViewById(com.tormeren.float_window.R.id.tip_left_2)).setText(context.getString(R.string.str_lib_text_139));
            ((TextView) mouseDown.findViewById(com.tormeren.float_window.R.id.tip_right_2)).setText(context.getString(R.string.str_lib_text_138));
            mouseDown.findViewById(com.tormeren.float_window.R.id.unit_2).setVisibility(View.VISIBLE);
            expandContainer.addView(mouseDown);
            expandLayouts.add(mouseDown);
            layoutsById.put(layoutIdSlot43, mouseDown);

            TextView mouseDownDesc = (TextView) mouseDown.findViewById(R.id.desc);
            mouseDownDesc.setText(context.getString(R.string.str_lib_text_215));
        } else if (layoutId == layoutIdSlot44) {
            ExpandRelativeLayout mouseRight = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            mouseRight.setId(layoutIdSlot44);
            mouseRight.findViewById(com.tormeren.float_window.R.id.layout_locking).setVisibility(View.GONE);
            ((TextView) mouseRight.findViewById(com.tormeren.float_window.R.id.tv_1)).setText(context.getString(R.string.str_lib_text_359));
            ((TextView) mouseRight.findViewById(com.tormeren.float_window.R.id.tv_2)).setText(context.getString(R.string.str_lib_text_360));
            ((TextView) mouseRight.findViewById(com.tormeren.float_window.R.id.tip_left_1)).setText(context.getString(R.string.str_lib_text_317));
            ((TextView) mouseRight.findViewById(com.tormeren.float_window.R.id.tip_right_1)).setText(context.getString(R.string.str_lib_text_318));
            ((TextView) mouseRight.findViewById(com.tormeren.float_window.R.id.tip_left_2)).setText(context.getString(R.string.str_lib_text_139));
            ((TextView) mouseRight.findViewById(com.tormeren.float_window.R.id.tip_right_2)).setText(context.getString(R.string.str_lib_text_138));
            mouseRight.findViewById(com.tormeren.float_window.R.id.unit_2).setVisibility(View.VISIBLE);
            expandContainer.addView(mouseRight);
            expandLayouts.add(mouseRight);
            layoutsById.put(layoutIdSlot44, mouseRight);

            TextView mouseRightDesc = (TextView) mouseRight.findViewById(R.id.desc);
            mouseRightDesc.setText(context.getString(R.string.str_lib_text_216));
        } else if (layoutId == layoutIdSlot45) {
            ExpandRelativeLayout mouseUpAlt = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            mouseUpAlt.setId(layoutIdSlot45);
            mouseUpAlt.findViewById(com.tormeren.float_window.R.id.layout_locking).setVisibility(View.GONE);
            ((TextView) mouseUpAlt.findViewById(com.tormeren.float_window.R.id.tv_1)).setText(context.getString(R.string.str_lib_text_359));
            ((TextView) mouseUpAlt.findViewById(com.tormeren.float_window.R.id.tv_2)).setText(context.getString(R.string.str_lib_text_360));
            ((TextView) mouseUpAlt.findViewById(com.tormeren.float_window.R.id.tip_left_1)).setText(context.getString(R.string.str_lib_text_317));
            ((TextView) mouseUpAlt.findViewById(com.tormeren.float_window.R.id.tip_right_1)).setText(context.getString(R.string.str_lib_text_318));
            ((TextView) mouseUpAlt.findViewById(com.tormeren.float_window.R.id.tip_left_2)).setText(context.getString(R.string.str_lib_text_139));
            ((TextView) mouseUpAlt.findViewById(com.tormeren.float_window.R.id.tip_right_2)).setText(context.getString(R.string.str_lib_text_138));
            mouseUpAlt.findViewById(com.tormeren.float_window.R.id.unit_2).setVisibility(View.VISIBLE);
            expandContainer.addView(mouseUpAlt);
            expandLayouts.add(mouseUpAlt);
            layoutsById.put(layoutIdSlot45, mouseUpAlt);

            TextView mouseUpAltDesc = (TextView) mouseUpAlt.findViewById(R.id.desc);
            mouseUpAltDesc.setText(context.getString(R.string.str_lib_text_217));
        } else if (layoutId == layoutIdSlot46) {
            ExpandRelativeLayout mouseLeftAlt = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            mouseLeftAlt.setId(layoutIdSlot46);
            mouseLeftAlt.findViewById(com.tormeren.float_window.R.id.layout_locking).setVisibility(View.GONE);
            ((TextView) mouseLeftAlt.findViewById(com.tormeren.float_window.R.id.tv_1)).setText(context.getString(R.string.str_lib_text_359));
            ((TextView) mouseLeftAlt.findViewById(com.tormeren.float_window.R.id.tv_2)).setText(context.getString(R.string.str_lib_text_360));
            ((TextView) mouseLeftAlt.findViewById(com.tormeren.float_window.R.id.tip_left_1)).setText(context.getString(R.string.str_lib_text_317));
            ((TextView) mouseLeftAlt.findViewById(com.tormeren.float_window.R.id.tip_right_1)).setText(context.getString(R.string.str_lib_text_318));
            ((TextView) mouseLeftAlt.findViewById(com.tormeren.float_window.R.id.tip_left_2)).setText(context.getString(R.string.str_lib_text_139));
            ((TextView) mouseLeftAlt.findViewById(com.tormeren.float_window.R.id.tip_right_2)).setText(context.getString(R.string.str_lib_text_138));
            mouseLeftAlt.findViewById(com.tormeren.float_window.R.id.unit_2).setVisibility(View.VISIBLE);
            expandContainer.addView(mouseLeftAlt);
            expandLayouts.add(mouseLeftAlt);
            layoutsById.put(layoutIdSlot46, mouseLeftAlt);

            TextView mouseLeftAltDesc = (TextView) mouseLeftAlt.findViewById(R.id.desc);
            mouseLeftAltDesc.setText(context.getString(R.string.str_lib_text_218));
        } else if (layoutId == layoutIdSlot47) {
            ExpandRelativeLayout mouseDownAlt = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            mouseDownAlt.setId(layoutIdSlot47);
            mouseDownAlt.findViewById(com.tormeren.float_window.R.id.layout_locking).setVisibility(View.GONE);
            ((TextView) mouseDownAlt.findViewById(com.tormeren.float_window.R.id.tv_1)).setText(context.getString(R.string.str_lib_text_359));
            ((TextView) mouseDownAlt.findViewById(com.tormeren.float_window.R.id.tv_2)).setText(context.getString(R.string.str_lib_text_360));
            ((TextView) mouseDownAlt.findViewById(com.tormeren.float_window.R.id.tip_left_1)).setText(context.getString(R.string.str_lib_text_317));
            ((TextView) mouseDownAlt.findViewById(com.tormeren.float_window.R.id.tip_right_1)).setText(context.getString(R.string.str_lib_text_318));
            ((TextView) mouseDownAlt.findViewById(com.tormeren.float_window.R.id.tip_left_2)).setText(context.getString(R.string.str_lib_text_139));
            ((TextView) mouseDownAlt.findViewById(com.tormeren.float_window.R.id.tip_right_2)).setText(context.getString(R.string.str_lib_text_138));
            mouseDownAlt.findViewById(com.tormeren.float_window.R.id.unit_2).setVisibility(View.VISIBLE);
            expandContainer.addView(mouseDownAlt);
            expandLayouts.add(mouseDownAlt);
            layoutsById.put(layoutIdSlot47, mouseDownAlt);

            TextView mouseDownAltDesc = (TextView) mouseDownAlt.findViewById(R.id.desc);
            mouseDownAltDesc.setText(context.getString(R.string.str_lib_text_219));
        } else if (layoutId == layoutIdSlot48) {
            ExpandRelativeLayout mouseRightAlt = (ExpandRelativeLayout) View.inflate(context,
                    R.layout.layout_floatingsetting_tool_key, null);
            mouseRightAlt.setId(layoutIdSlot48);
            mouseRightAlt.findViewById(com.tormeren.float_window.R.id.layout_locking).setVisibility(View.GONE);
            ((TextView) mouseRightAlt.findViewById(com.tormeren.float_window.R.id.tv_1)).setText(context.getString(R.string.str_lib_text_359));
            ((TextView) mouseRightAlt.findViewById(com.tormeren.float_window.R.id.tv_2)).setText(context.getString(R.string.str_lib_text_360));
            ((TextView) mouseRightAlt.findViewById(com.tormeren.float_window.R.id.tip_left_1)).setText(context.getString(R.string.str_lib_text_317));
            ((TextView) mouseRightAlt.findViewById(com.tormeren.float_window.R.id.tip_right_1)).setText(context.getString(R.string.str_lib_text_318));
            ((TextView) mouseRightAlt.findViewById(com.tormeren.float_window.R.id.tip_left_2)).setText(context.getString(R.string.str_lib_text_139));
            ((TextView) mouseRightAlt.findViewById(com.tormeren.float_window.R.id.tip_right_2)).setText(context.getString(R.string.str_lib_text_138));
            mouseRightAlt.findViewById(com.tormeren.float_window.R.id.unit_2).setVisibility(View.VISIBLE);
            expandContainer.addView(mouseRightAlt);
            expandLayouts.add(mouseRightAlt);
            layoutsById.put(layoutIdSlot48, mouseRightAlt);

            TextView mouseRightAltDesc = (TextView) mouseRightAlt.findViewById(R.id.desc);
            mouseRightAltDesc.setText(context.getString(R.string.str_lib_text_220));
        }

        // Binding at the end gives every newly built panel its default ranges, progress and
        // listeners, whether it was built up front, on show or while loading.
        bindLayout(layoutId);
    }

    /**
     * Fills the shared help overlay with the association notice and shows it. questionCloseButton
     * hides it again.
     */
    private void showRightJoystickNotice(View view) {
        questionDesc.setText(context.getString(R.string.right_joysticks_associate_notice));
        questionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * value_3 becomes 1 when unticked and 0 when ticked, the value submitKey writes as sub_type.
     * The right-joystick bars stay visible either way.
     */
    private void toggleRightJoystickSlot21(ImageView checkbox, View view) {
        if ((Boolean) checkbox.getTag()) {
            layoutsById.get(layoutIdSlot21).setValue_3(1);
            checkbox.setTag(false);
            checkbox.setBackgroundResource(R.drawable.floatingsetting_checkbox_no);
        } else {
            layoutsById.get(layoutIdSlot21).setValue_3(0);
            checkbox.setTag(true);
            checkbox.setBackgroundResource(R.drawable.floatingsetting_checkbox_yes);
        }
    }

    private void showRightJoystickNoticeAlt(View view) {
        questionDesc.setText(context.getString(R.string.right_joysticks_associate_notice));
        questionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Same tick and value_3 rule as panel 21, but the right-joystick bars are hidden while
     * unticked.
     */
    private void toggleRightJoystickSlot22(ImageView checkbox, ExpandRelativeLayout panel, View view) {
        if ((Boolean) checkbox.getTag()) {
            layoutsById.get(layoutIdSlot22).setValue_3(1);
            checkbox.setTag(false);
            checkbox.setBackgroundResource(R.drawable.floatingsetting_checkbox_no);
            panel.findViewById(R.id.layout_two_bar_right_joystick_associate).setVisibility(View.GONE);
        } else {
            layoutsById.get(layoutIdSlot22).setValue_3(0);
            checkbox.setTag(true);
            checkbox.setBackgroundResource(R.drawable.floatingsetting_checkbox_yes);
            panel.findViewById(R.id.layout_two_bar_right_joystick_associate).setVisibility(View.VISIBLE);
        }
    }

    private void showGuaHelp(View view) {
        questionDesc.setText(context.getString(R.string.str_lib_text_231));
        questionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The progress only moves while it is below the maximum. setProgress then fires the seekbar_3
     * listener, which updates the label and guaValue.
     */
    private static void increaseProgress(SeekBar seekBar, View view) {
        if (seekBar.getProgress() < seekBar.getMax()) {
            seekBar.setProgress(seekBar.getProgress() + 1);
        }
    }

    private static void decreaseProgress(SeekBar seekBar, View view) {
        if (seekBar.getProgress() > 0) {
            seekBar.setProgress(seekBar.getProgress() - 1);
        }
    }

    /**
     * Switches value_3 between 17 (ticked) and 1 (unticked), the same pair that fillKeyData
     * decodes from js_link.
     */
    private void toggleSlot35Checkbox(ImageView checkbox, View view) {
        if ((Boolean) checkbox.getTag()) {
            layoutsById.get(layoutIdSlot35).setValue_3(1);
            checkbox.setTag(false);
            checkbox.setBackgroundResource(R.drawable.floatingsetting_checkbox_no);
        } else {
            layoutsById.get(layoutIdSlot35).setValue_3(17);
            checkbox.setTag(true);
            checkbox.setBackgroundResource(R.drawable.floatingsetting_checkbox_yes);
        }
    }

    /**
     * Second-device stop-key toggle: with no stop key shown it opens the wait overlay and arms
     * onBluetoothData, otherwise it clears the stop key.
     */
    private void onMacroStopKeyClick(View view) {
        TextView stopValue = (TextView) layoutsById.get(layoutIdMacro).findViewById(R.id.value_stop_key);
        if (stopValue.getVisibility() == View.GONE) {
            waitingForKey = true;
            waitClickLayout.setVisibility(View.VISIBLE);
        } else {
            ((TextView) layoutsById.get(layoutIdMacro).findViewById(R.id.add_stop_key)).setText(context.getString(R.string.str_lib_text_319));
            ((TextView) layoutsById.get(layoutIdMacro).findViewById(R.id.value_stop_key)).setVisibility(View.GONE);

            if (macro == null) {
                macro = new CFGPropertyMacro();
            }
            // Clearing resets the cancel id to 255 and empties the key text, the state that
            // KeyConfigMapper.convertKey checks when the macro is loaded again.
            macro.key_id_cancel = 255;
            macro.key_cancel = "";
        }
    }

    /**
     * Opens the macro editor for the current macro, creating the macro if needed and, on the
     * second device, refusing a new macro once the firmware-dependent limit is reached.
     */
    private void onEditMacroClick(View view) {
        if (macro == null) {
            macro = new CFGPropertyMacro();
        }

        // canAdd stays true without the second device, which has no limit check in this method.
        boolean canAdd = true;
        int maxCount;
        int roomLeft = 0;
        if (secondDevice) {
            // The second device allows 60 macros with firmware 5780 or newer and 40 before that.
            // roomLeft is the macros still allowed; for example, 40 - 38 = 2. A new macro is refused only when
            // no room is left and the current macro has no steps.
            if (DeviceHelper.parseVersion(connectState.firmwareVersion) >= 5780) {
                maxCount = 60;
                roomLeft = 60 - FloatSettingState.macroCount;
            } else {
                maxCount = 40;
                roomLeft = 40 - FloatSettingState.macroCount;
            }

            // A macro that already has steps can always be opened, even with no room left, because
            // it is an existing one being edited.
            if (roomLeft <= 0 && macro.macro_keys.size() == 0) {
                canAdd = false;
            }

            if (!canAdd) {
                ToastUtils.show(String.format(context.getString(R.string.max__marco), maxCount));
                return;
            }
        }

        // An empty macro gets the edited key's id and one empty step, the same preparation as on
        // the first device's panel 51.
        if (macro.macro_keys.size() == 0) {
            macro.key_id = keyId;

            CFGSubPropertyMacro emptyStep = new CFGSubPropertyMacro();
            macro.macro_keys.add(emptyStep);

            if (macroEditor != null) {
                macroEditor.dismiss();
            }
            macroEditor = new MacroEditor(context, macroHandler, macro, secondDevice, deviceType, floatWindowSize, connectState, mode);
        } else {
            if (macroEditor != null) {
                macroEditor.dismiss();
            }
            macroEditor = new MacroEditor(context, macroHandler, macro, secondDevice, deviceType, floatWindowSize, connectState, mode);
        }
        // This window hides and 110 goes to the caller. macroHandler undoes the hide when the
        // editor reports back.
        hideWindow();
        handler.sendEmptyMessage(110);
    }

    /**
     * Builds the second device's panel 23 with two bars and one right-joystick bar of range 0 to
     * 127. The label shows the progress divided by 3.
     */
    private void createAssistFireLayout() {
        ExpandRelativeLayout assistFire = (ExpandRelativeLayout) View.inflate(context,
                R.layout.layout_floatingsetting_tool_assistance_fire, null);

        assistFire.setId(layoutIdSlot23);
        ((TextView) assistFire.findViewById(R.id.tv_1)).setText(context.getString(R.string.str_lib_text_142));
        ((TextView) assistFire.findViewById(R.id.tv_2)).setText(context.getString(R.string.str_lib_text_140));
        expandContainer.addView(assistFire);
        expandLayouts.add(assistFire);
        layoutsById.put(layoutIdSlot23, assistFire);

        if (DeviceHelper.getDeviceType(deviceType) == 0 && secondDevice) {
            TextView assistFireDesc = (TextView) assistFire.findViewById(R.id.desc);
            assistFireDesc.setText(context.getString(R.string.wasp_blue_assist_fire_notice));
        } else {
            TextView assistFireDesc = (TextView) assistFire.findViewById(R.id.desc);
            assistFireDesc.setText(context.getString(R.string.str_lib_text_231));
        }

        // The default progress 10 is labelled "3.3", that is 10 / 3 to one decimal, matching the
        // listener that bindLayout attaches.
        layoutsById.get(layoutIdSlot23).findViewById(R.id.layout_two_bar_right_joystick_associate).setVisibility(View.VISIBLE);
        ((SeekBar) layoutsById.get(layoutIdSlot23).findViewById(R.id.seekbar_right_joystick_associate_x)).setMax(127);
        ((SeekBar) layoutsById.get(layoutIdSlot23).findViewById(R.id.seekbar_right_joystick_associate_x)).setProgress(10);
        ((TextView) layoutsById.get(layoutIdSlot23).findViewById(R.id.value_right_joystick_associate_x)).setText(String.valueOf(3.3f));

        // Mode 2 with firmware 5790 or newer hides the two main bars, so only the right-joystick
        // bar stays visible.
        if (mode == 2 && DeviceHelper.parseVersion(connectState.firmwareVersion) >= 5790) {
            assistFire.findViewById(com.tormeren.float_window.R.id.layout_two_bar).setVisibility(View.GONE);
        }
    }

    /**
     * Resets one panel to its defaults and attaches all its listeners. It is called when a panel
     * is built and again by fillKeyData for every built panel before a load.
     */
    private void bindLayout(int layoutId) {
        // The macro panels have no bars, so binding them only resets the stop key and the count.
        if (layoutId == layoutIdCursor && !secondDevice || layoutId == layoutIdMacro) {
            resetMacroUI();
            return;
        }

        ExpandRelativeLayout panel = layoutsById.get(layoutId);
        if (panel == null)
            return;

        // Every panel is hidden here. showLayout or fillKeyData's selection click reveals the one
        // in use.
        panel.setVisibility(View.GONE);
        SeekBar seekBar1 = (SeekBar) panel.findViewById(R.id.seekbar_1);
        TextView value1 = (TextView) panel.findViewById(R.id.value_1);
        Button minus1 = (Button) panel.findViewById(R.id.btn_minus_1);
        Button plus1 = (Button) panel.findViewById(R.id.btn_plus_1);
        SeekBar seekBar2 = (SeekBar) panel.findViewById(R.id.seekbar_2);
        TextView value2 = (TextView) panel.findViewById(R.id.value_2);
        Button minus2 = (Button) panel.findViewById(R.id.btn_minus_2);
        Button plus2 = (Button) panel.findViewById(R.id.btn_plus_2);
        TextView label1 = (TextView) panel.findViewById(R.id.tv_1);
        TextView label2 = (TextView) panel.findViewById(R.id.tv_2);
        ImageView lockImage = (ImageView) panel.findViewById(R.id.iv_locking);
        ImageView checkbox1 = (ImageView) panel.findViewById(com.tormeren.float_window.R.id.checkbox_1);
        TextView checkboxTitle1 = (TextView) panel.findViewById(com.tormeren.float_window.R.id.tv_unique);
        ImageView checkbox2 = (ImageView) panel.findViewById(com.tormeren.float_window.R.id.checkbox_2);
        TextView checkboxTitle2 = (TextView) panel.findViewById(com.tormeren.float_window.R.id.tv_reverse);
        ImageView checkbox3 = (ImageView) panel.findViewById(com.tormeren.float_window.R.id.checkbox_3_image);
        // Both js_link checkboxes restart unticked, which fillKeyData relies on when it clicks
        // them to tick.
        if (checkbox1 != null) {
            checkbox1.setTag(false);
        }
        if (checkbox2 != null) {
            checkbox2.setTag(false);
        }

        Button minus3 = (Button) panel.findViewById(R.id.btn_minus_right_joystick_associate_x);
        Button plus3 = (Button) panel.findViewById(R.id.btn_plus_right_joystick_associate_x);
        Button minus4 = (Button) panel.findViewById(R.id.btn_minus_right_joystick_associate_y);
        Button plus4 = (Button) panel.findViewById(R.id.btn_plus_right_joystick_associate_y);
        ImageView lockImage3 = (ImageView) panel.findViewById(R.id.iv_locking_right_joysticks);
        // The right-joystick pair starts locked, so moving one bar moves the other until the lock
        // icon is tapped.
        if (lockImage3 != null) {
            lockImage3.setTag(true);
        }

        SeekBar seekbar_right_joystick_associate_x = (SeekBar) panel.findViewById(R.id.seekbar_right_joystick_associate_x);
        SeekBar seekbar_right_joystick_associate_y = (SeekBar) panel.findViewById(R.id.seekbar_right_joystick_associate_y);
        TextView value_right_joystick_associate_x = (TextView) panel.findViewById(R.id.value_right_joystick_associate_x);
        TextView value_right_joystick_associate_y = (TextView) panel.findViewById(R.id.value_right_joystick_associate_y);
        // Views missing from a panel's layout come back null, so each listener is attached only
        // when its view exists. Each set call replaces the listener from the previous bind, so
        // rebinding doesn't stack them.
        if (plus1 != null) {
            plus1.setOnClickListener(view -> increaseLinkedProgress(seekBar1, panel, seekBar2, view));
        }
        if (minus1 != null) {
            minus1.setOnClickListener(view -> decreaseLinkedProgress(seekBar1, panel, seekBar2, view));
        }
        if (seekBar1 != null) {
            seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (panel.getUnit_1() == 1) {
                        // With unit 1 the label is the integer progress. Otherwise it is progress
                        // times the unit to two decimals, for example 2 * 0.04 shows "0.08".
                        value1.setText(String.valueOf((int) panel.getUnit_1() * progress));
                    } else {
                        value1.setText(new DecimalFormat("##0.00").format(progress * panel.getUnit_1()));
                    }
                    // The progress is stored on the panel, where submitKey reads it through
                    // getValue_1.
                    layoutsById.get(layoutId).setValue_1(progress);

                    // While the panel is locked, bar 2 copies bar 1. Bar 2's listener then copies
                    // the value back, but setProgress with an unchanged value doesn't notify, so
                    // the echo stops there.
                    if (panel.getLocking()) {
                        seekBar2.setProgress(progress);
                        layoutsById.get(layoutId).setValue_2(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        if (plus2 != null) {
            plus2.setOnClickListener(view -> increaseLinkedProgressAlt(seekBar2, panel, seekBar1, view));
        }
        if (minus2 != null) {
            minus2.setOnClickListener(view -> decreaseLinkedProgressAlt(seekBar2, panel, seekBar1, view));
        }
        if (seekBar2 != null) {
            seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (panel.getUnit_2() == 1) {
                        value2.setText(String.valueOf((int) panel.getUnit_2() * progress));
                    } else {
                        value2.setText(new DecimalFormat("##0.00").format(progress * panel.getUnit_2()));
                    }
                    layoutsById.get(layoutId).setValue_2(progress);

                    if (panel.getLocking()) {
                        seekBar1.setProgress(progress);
                        layoutsById.get(layoutId).setValue_1(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        if (seekbar_right_joystick_associate_x != null) {
            seekbar_right_joystick_associate_x.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @SuppressLint({"DefaultLocale"})
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only the second device's panel 23 shows this bar divided by 3, for example
                    // 30 as "10.0". The other panels show the raw progress.
                    if (secondDevice && layoutId == layoutIdSlot23) {
                        value_right_joystick_associate_x.setText(String.format("%.1f", progress / 3.0f));
                    } else {
                        value_right_joystick_associate_x.setText(String.valueOf(progress));
                    }

                    // With the association lock on, the Y bar follows X. The Y listener's echo
                    // stops once both values are the same.
                    if (lockImage3 != null && (Boolean) lockImage3.getTag()) {
                        if (seekbar_right_joystick_associate_y != null) {
                            seekbar_right_joystick_associate_y.setProgress(progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        if (seekbar_right_joystick_associate_y != null) {
            seekbar_right_joystick_associate_y.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    value_right_joystick_associate_y.setText(String.valueOf(progress));

                    if (lockImage3 != null && (Boolean) lockImage3.getTag()) {
                        if (seekbar_right_joystick_associate_x != null) {
                            seekbar_right_joystick_associate_x.setProgress(progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        if (lockImage3 != null) {
            // toggleLockView gets the Y bar first and the X bar second, so locking copies X into
            // Y.
            lockImage3.setOnClickListener(view -> toggleLockView(lockImage3, seekbar_right_joystick_associate_y, seekbar_right_joystick_associate_x, view));
        }
        if (lockImage != null) {
            // toggleLockLayout gets bar 2 first and bar 1 second, so locking copies bar 1 into bar
            // 2.
            lockImage.setOnClickListener(view -> toggleLockLayout(panel, lockImage, seekBar2, seekBar1, view));
        }
        if (minus3 != null) {
            minus3.setOnClickListener(view -> decreaseOne(seekbar_right_joystick_associate_x, view));
        }
        if (plus3 != null) {
            plus3.setOnClickListener(view -> increaseOne(seekbar_right_joystick_associate_x, view));
        }

        if (minus4 != null) {
            minus4.setOnClickListener(view -> decreaseOneAlt(seekbar_right_joystick_associate_y, view));
        }
        if (plus4 != null) {
            plus4.setOnClickListener(view -> increaseOneAlt(seekbar_right_joystick_associate_y, view));
        }
        if (checkbox1 != null) {
            checkbox1.setOnClickListener(view -> toggleValue3(checkbox1, layoutId, view));

            // checkbox_1 and its title are only made visible with firmware 5800 or newer;
            // otherwise they keep the visibility they have in the layout.
            if (DeviceHelper.parseVersion(connectState.firmwareVersion) >= 5800) {
                checkbox1.setVisibility(View.VISIBLE);
                checkboxTitle1.setVisibility(View.VISIBLE);
            }
        }
        if (checkbox2 != null) {
            checkbox2.setOnClickListener(view -> toggleValue4(checkbox2, layoutId, view));
        }
        // Panels 21, 22 and 35 set their own checkbox_3 listener in createLayout; it is kept.
        if (checkbox3 != null && !checkbox3.hasOnClickListeners()) {
            checkbox3.setOnClickListener(view -> toggleSlot22Joystick(checkbox3, panel, view));
        }

        // Sets the defaults for each panel. Every bar has a 0-based range of max + 1 steps, and a
        // unit other than 1 turns progress into a two-decimal label.
        switch (panel.getId()) {
            case 12:
                // click_times ranges from 0 to 9 and starts at 4.
                seekBar1.setMax(9);
                seekBar1.setProgress(4);
                panel.setUnit_1(1f);
                break;
            case 13:
                // Range 0 to 49 with unit 0.04 gives labels up to "1.96". The start value 2 shows
                // "0.08" and is saved as duration 10.
                seekBar1.setMax(49);
                seekBar1.setProgress(2);
                panel.setUnit_1(0.04f);
                break;
            case 14:
                seekBar1.setMax(49);
                seekBar1.setProgress(2);
                panel.setUnit_1(0.04f);
                break;
            case 15:
                seekBar1.setMax(49);
                seekBar1.setProgress(2);
                panel.setUnit_1(0.04f);
                break;
            case 21:
                seekBar1.setMax(126);
                panel.setUnit_1(1f);

                seekBar2.setMax(126);
                panel.setUnit_2(1f);

                // The second device starts with unlinked bars at 20 and 15. The first device
                // starts with linked bars at 63.
                if (secondDevice) {
                    seekBar1.setProgress(20);
                    seekBar2.setProgress(15);
                    panel.setLocking(false);
                    lockImage.setBackgroundResource(R.drawable.floatingsetting_notlocking);
                } else {
                    seekBar1.setProgress(63);
                    seekBar2.setProgress(63);
                    panel.setLocking(true);
                    lockImage.setBackgroundResource(R.drawable.floatingsetting_locking);
                }

                // The association box starts ticked, so value_3 and the sub_type written by
                // submitKey start at 0.
                layoutsById.get(layoutIdSlot21).setValue_3(0);
                break;
            case 22:
                seekBar1.setMax(126);
                seekBar2.setMax(126);
                panel.setUnit_1(1f);
                panel.setUnit_2(1f);

                if (secondDevice) {
                    seekbar_right_joystick_associate_x.setMax(255);
                    seekbar_right_joystick_associate_y.setMax(255);
                    seekBar1.setProgress(20);
                    seekBar2.setProgress(15);
                    panel.setLocking(false);
                    lockImage.setBackgroundResource(R.drawable.floatingsetting_notlocking);
                } else {
                    seekBar1.setProgress(63);
                    seekBar2.setProgress(63);
                    panel.setLocking(true);
                    lockImage.setBackgroundResource(R.drawable.floatingsetting_locking);
                }

                ((SeekBar) layoutsById.get(layoutIdSlot22).findViewById(com.tormeren.float_window.R.id.seekbar_3)).setProgress(0);
                guaValue = 0;
                break;
            case 23:
                if (secondDevice) {
                    seekBar1.setMax(126);
                    seekBar2.setMax(126);
                    panel.setUnit_1(1f);
                    panel.setUnit_2(1f);

                    if (secondDevice) {
                        seekBar1.setProgress(20);
                        seekBar2.setProgress(15);
                        seekbar_right_joystick_associate_x.setProgress(10);
                        panel.setLocking(false);
                        lockImage.setBackgroundResource(R.drawable.floatingsetting_notlocking);
                    } else {
                        seekBar1.setProgress(63);
                        seekBar2.setProgress(63);
                        panel.setLocking(true);
                        lockImage.setBackgroundResource(R.drawable.floatingsetting_locking);
                    }
                } else {
                    seekBar1.setMax(126);
                    seekBar1.setProgress(63);
                    panel.setUnit_1(1f);
                }
                break;
            // The radius bars of 31 to 33 start at 50 on the second device and at 63 otherwise,
            // each with range 0 to 126.
            case 31:
                seekBar1.setMax(126);

                if (secondDevice) {
                    seekBar1.setProgress(50);
                } else {
                    seekBar1.setProgress(63);
                }
                panel.setUnit_1(1f);
                break;
            case 32:
                seekBar1.setMax(126);

                if (secondDevice) {
                    seekBar1.setProgress(50);
                } else {
                    seekBar1.setProgress(63);
                }
                panel.setUnit_1(1f);
                break;
            case 33:
                seekBar1.setMax(126);

                if (secondDevice) {
                    seekBar1.setProgress(50);
                } else {
                    seekBar1.setProgress(63);
                }
                panel.setUnit_1(1f);
                break;
            case 35:
                seekBar1.setMax(126);
                seekBar1.setProgress(63);
                panel.setUnit_1(1f);
                // The panel-35 checkbox returns to ticked with value_3 17 on every rebind.
                layoutsById.get(layoutIdSlot35).setValue_3(17);
                ((ImageView) layoutsById.get(layoutIdSlot35).findViewById(com.tormeren.float_window.R.id.checkbox_3_image)).setTag(true);
                ((ImageView) layoutsById.get(layoutIdSlot35).findViewById(com.tormeren.float_window.R.id.checkbox_3_image)).setBackgroundResource(R.drawable.floatingsetting_checkbox_yes);
                break;
            case 41:
                seekBar1.setMax(126);
                seekBar1.setProgress(63);
                panel.setUnit_1(1f);

                // The duration bar of the angle panels runs from 0 to 24 at 0.04 a step. The
                // default 4 shows "0.16" and is saved as duration 20.
                seekBar2.setMax(24);
                seekBar2.setProgress(4);
                panel.setUnit_2(0.04f);
                break;
            case 42:
                seekBar1.setMax(126);
                seekBar1.setProgress(63);
                panel.setUnit_1(1f);

                seekBar2.setMax(24);
                seekBar2.setProgress(4);
                panel.setUnit_2(0.04f);
                break;
            case 43:
                seekBar1.setMax(126);
                seekBar1.setProgress(63);
                panel.setUnit_1(1f);

                seekBar2.setMax(24);
                seekBar2.setProgress(4);
                panel.setUnit_2(0.04f);
                break;
            case 44:
                seekBar1.setMax(126);
                seekBar1.setProgress(63);
                panel.setUnit_1(1f);

                seekBar2.setMax(24);
                seekBar2.setProgress(4);
                panel.setUnit_2(0.04f);
                break;
            case 45:
                seekBar1.setMax(126);
                seekBar1.setProgress(63);
                panel.setUnit_1(1f);

                seekBar2.setMax(24);
                seekBar2.setProgress(4);
                panel.setUnit_2(0.04f);
                break;
            case 46:
                seekBar1.setMax(126);
                seekBar1.setProgress(63);
                panel.setUnit_1(1f);

                seekBar2.setMax(24);
                seekBar2.setProgress(4);
                panel.setUnit_2(0.04f);
                break;
            case 47:
                seekBar1.setMax(126);
                seekBar1.setProgress(63);
                panel.setUnit_1(1f);

                seekBar2.setMax(24);
                seekBar2.setProgress(4);
                panel.setUnit_2(0.04f);
                break;
            case 48:
                seekBar1.setMax(126);
                seekBar1.setProgress(63);
                panel.setUnit_1(1f);

                seekBar2.setMax(24);
                seekBar2.setProgress(4);
                panel.setUnit_2(0.04f);
                break;
            case 51:
                // Only the second device reaches this case; the first device's panel 51 returned
                // at the macro check. Both speed pairs get range 0 to 127 and the main pair starts
                // locked.
                if (secondDevice) {
                    label1.setText(R.string.left_right_sent);
                    label2.setText(R.string.up_down_sent);

                    seekBar1.setMax(127);
                    panel.setUnit_1(1f);

                    seekBar2.setMax(127);
                    panel.setUnit_2(1f);

                    panel.setLocking(true);

                    seekbar_right_joystick_associate_x.setMax(127);
                    seekbar_right_joystick_associate_y.setMax(127);
                }
                break;
        }

        // The labels are written once more at the end because setProgress notifies the listeners
        // only on a change. A bar that already held its default would otherwise keep an old label.
        if (panel.getUnit_1() == 1) {
            value1.setText(String.valueOf(seekBar1.getProgress() * (int) panel.getUnit_1()));
        } else {
            value1.setText(new DecimalFormat("##0.00").format(seekBar1.getProgress() * panel.getUnit_1()));
        }

        if (panel.getUnit_2() == 1) {
            value2.setText(String.valueOf(seekBar2.getProgress() * (int) panel.getUnit_2()));
        } else {
            value2.setText(new DecimalFormat("##0.00").format(seekBar2.getProgress() * panel.getUnit_2()));
        }
    }

    /**
     * Steps bar 1 up by one, clamped at its maximum, and copies the new value into bar 2 while the
     * panel is locked. The decrease and bar-2 versions below follow the same pattern.
     */
    private static void increaseLinkedProgress(SeekBar seekBar1, ExpandRelativeLayout panel, SeekBar seekbar2, View view) {
        if (seekBar1.getProgress() < seekBar1.getMax()) {
            seekBar1.setProgress(seekBar1.getProgress() + 1);
            if (panel.getLocking()) {
                seekbar2.setProgress(seekBar1.getProgress());
            }
        }
    }

    private static void decreaseLinkedProgress(SeekBar seekBar1, ExpandRelativeLayout panel, SeekBar seekbar2, View view) {
        if (seekBar1.getProgress() > 0) {
            seekBar1.setProgress(seekBar1.getProgress() - 1);
            if (panel.getLocking()) {
                seekbar2.setProgress(seekBar1.getProgress());
            }
        }
    }

    private static void increaseLinkedProgressAlt(SeekBar seekBar2, ExpandRelativeLayout panel, SeekBar seekbar1, View view) {
        if (seekBar2.getProgress() < seekBar2.getMax()) {
            seekBar2.setProgress(seekBar2.getProgress() + 1);
            if (panel.getLocking()) {
                seekbar1.setProgress(seekBar2.getProgress());
            }
        }
    }

    private static void decreaseLinkedProgressAlt(SeekBar seekBar2, ExpandRelativeLayout panel, SeekBar seekbar1, View view) {
        if (seekBar2.getProgress() > 0) {
            seekBar2.setProgress(seekBar2.getProgress() - 1);
            if (panel.getLocking()) {
                seekbar1.setProgress(seekBar2.getProgress());
            }
        }
    }

    /**
     * Unlocking only flips the tag and icon. Locking first copies the source bar into the target
     * bar so the pair starts equal.
     */
    private static void toggleLockView(ImageView lockView, SeekBar targetBar, SeekBar sourceBar, View view) {
        if ((Boolean) lockView.getTag()) {
            lockView.setTag(false);
            lockView.setBackgroundResource(R.drawable.floatingsetting_notlocking);
        } else {
            targetBar.setProgress(sourceBar.getProgress());
            lockView.setBackgroundResource(R.drawable.floatingsetting_locking);
            lockView.setTag(true);
        }
    }

    /**
     * The same lock toggle, for the panel's main bar pair, whose lock state is kept on the panel
     * instead of in a view tag.
     */
    private static void toggleLockLayout(ExpandRelativeLayout panel, ImageView lockImage, SeekBar targetBar, SeekBar sourceBar, View view) {
        if (panel.getLocking()) {
            lockImage.setBackgroundResource(R.drawable.floatingsetting_notlocking);
            panel.setLocking(false);
        } else {
            targetBar.setProgress(sourceBar.getProgress());
            lockImage.setBackgroundResource(R.drawable.floatingsetting_locking);
            panel.setLocking(true);
        }
    }

    /**
     * These four step one right-joystick bar by one, clamped to 0 and to its maximum. The bar
     * listeners then update the labels and the locked partner.
     */
    private static void decreaseOne(SeekBar seekbarX, View view) {
        if (seekbarX.getProgress() > 0) {
            seekbarX.setProgress(seekbarX.getProgress() - 1);
        }
    }

    private static void increaseOne(SeekBar seekbarX, View view) {
        if (seekbarX.getProgress() < seekbarX.getMax()) {
            seekbarX.setProgress(seekbarX.getProgress() + 1);
        }
    }

    private static void decreaseOneAlt(SeekBar seekbarY, View view) {
        if (seekbarY.getProgress() > 0) {
            seekbarY.setProgress(seekbarY.getProgress() - 1);
        }
    }

    private static void increaseOneAlt(SeekBar seekbarY, View view) {
        if (seekbarY.getProgress() < seekbarY.getMax()) {
            seekbarY.setProgress(seekbarY.getProgress() + 1);
        }
    }

    /**
     * checkbox_1 switches value_3 between 4 and 0, which submitKey adds to value_4 to form
     * js_link.
     */
    private void toggleValue3(ImageView switchView, int layoutId, View view) {
        if ((Boolean) switchView.getTag()) {
            layoutsById.get(layoutId).setValue_3(0);
            switchView.setTag(false);
            switchView.setBackgroundResource(R.drawable.floatingsetting_checkbox_no);
        } else {
            layoutsById.get(layoutId).setValue_3(4);
            switchView.setTag(true);
            switchView.setBackgroundResource(R.drawable.floatingsetting_checkbox_yes);
        }
    }

    /**
     * checkbox_2 switches value_4 between 2 and 0, giving js_link sums of 0, 2, 4 or 6.
     */
    private void toggleValue4(ImageView switchView, int layoutId, View view) {
        if ((Boolean) switchView.getTag()) {
            layoutsById.get(layoutId).setValue_4(0);
            switchView.setTag(false);
            switchView.setBackgroundResource(R.drawable.floatingsetting_checkbox_no);
        } else {
            layoutsById.get(layoutId).setValue_4(2);
            switchView.setTag(true);
            switchView.setBackgroundResource(R.drawable.floatingsetting_checkbox_yes);
        }
    }

    /**
     * Attached by bindLayout to any checkbox_3 that has no listener yet. It always writes value_3
     * on panel 22, inside a try, so a missing panel 22 doesn't stop the tick and the bar
     * visibility from changing.
     */
    private void toggleSlot22Joystick(ImageView switchView, ExpandRelativeLayout panel, View view) {
        if ((Boolean) switchView.getTag()) {
            try {
                layoutsById.get(layoutIdSlot22).setValue_3(1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            switchView.setTag(false);
            switchView.setBackgroundResource(R.drawable.floatingsetting_checkbox_no);
            panel.findViewById(R.id.layout_two_bar_right_joystick_associate).setVisibility(View.GONE);
        } else {
            try {
                layoutsById.get(layoutIdSlot22).setValue_3(0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            switchView.setTag(true);
            switchView.setBackgroundResource(R.drawable.floatingsetting_checkbox_yes);
            panel.findViewById(R.id.layout_two_bar_right_joystick_associate).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the previous panel, builds the requested one if needed and shows it. For an id no
     * createLayout branch builds, nothing is shown and currentLayout becomes null.
     */
    private void showLayout(int layoutId) {
        if (currentLayout != null) {
            currentLayout.setVisibility(View.GONE);
        }

        if (layoutsById.get(layoutId) == null) {
            createLayout(layoutId);
        }

        if (layoutsById.get(layoutId) != null) {
            layoutsById.get(layoutId).setVisibility(View.VISIBLE);
        }

        currentLayout = layoutsById.get(layoutId);
    }

    @Override
    public void onClick(View view) {
        // Cancel hides the window and sends 111 without building an entry.
        if (view == cancelText) {
            hideWindow();
            handler.sendEmptyMessage(111);
        } else {
            if (view == okText) {
                // An exception while building the entry is logged and reported. The window stays
                // open because hideWindow at the end of submitKey is not reached.
                try {
                    submitKey();
                } catch (Exception e) {
                    AppLog.error(e, "异常！！！！！");
                    CrashReport.postCatchedException(e);
                }
            } else if (view == keyDisplayStateLayout) {
                // Flips displayEnabled and swaps the icon and text, which submitKey later sends as
                // show.
                if (displayEnabled) {
                    displayEnabled = false;
                    keyDisplayStateImage.setBackgroundResource(R.drawable.floatingsetting_notdisplay);
                    keyDisplayStateText.setText(context.getString(R.string.str_lib_text_361));
                } else {
                    displayEnabled = true;
                    keyDisplayStateImage.setBackgroundResource(R.drawable.floatingsetting_display);
                    keyDisplayStateText.setText(context.getString(R.string.str_lib_text_362));
                }
            } else {
                if (view == questionCloseButton) {
                    questionLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds a fresh CFGPropertyKey from the selected key type, row and panel values, or finishes
     * the current macro, then sends it with what 101 and hides the window.
     */
    private void submitKey() {
        CFGPropertyKey data = new CFGPropertyKey();
        // show is 1 while the display toggle is on and 0 when it is off.
        data.show = displayEnabled ? 1 : 0;

        switch (selectedKeyType) {
            case 0:
                // The second device's three-entry row 0 puts the panel-16 behaviour at row 2, so
                // rows 2 and 3 are moved to 5 and 6 before the switch. This rewrites the field
                // itself. For example, row 2 becomes case 5, which gives type 1, sub_type 7,
                // duration 5.
                if (secondDevice && selectedSubType == 2) {
                    selectedSubType = 5;
                }

                if (secondDevice && selectedSubType == 3) {
                    selectedSubType = 6;
                }

                switch (selectedSubType) {
                    case 0:
                        data.type = 1;
                        data.sub_type = 0;
                        break;
                    case 1:
                        data.type = 1;
                        data.sub_type = 1;
                        // click_times is the raw bar progress, 0 to 9, the inverse of
                        // fillKeyData's setProgress.
                        data.click_times = layoutsById.get(layoutIdSlot12).getValue_1();
                        break;
                    case 2:
                        data.type = 1;
                        data.sub_type = 4;
                        // Duration is progress times 5, for example 2 * 5 = 10, which fillKeyData
                        // divides by 5 again.
                        data.duration = layoutsById.get(layoutIdSlot13).getValue_1() * 5;
                        break;
                    case 3:
                        data.type = 1;
                        data.sub_type = 5;
                        data.duration = layoutsById.get(layoutIdSlot14).getValue_1() * 5;
                        break;
                    case 4:
                        data.type = 1;
                        data.sub_type = 6;
                        data.duration = layoutsById.get(layoutIdSlot15).getValue_1() * 5;
                        break;
                    case 5:
                        data.type = 1;
                        data.sub_type = 7;
                        data.duration = 5;
                        break;
                }
                break;
            case 1:
                switch (selectedSubType) {
                    case 0:
                        data.type = 3;
                        data.senty_x = layoutsById.get(layoutIdSlot21).getValue_1();
                        data.senty_y = layoutsById.get(layoutIdSlot21).getValue_2();
                        // sub_type holds the association tick as 0 for ticked and 1 for unticked.
                        data.sub_type = layoutsById.get(layoutIdSlot21).getValue_3();

                        if (secondDevice) {
                            // Right-joystick values are only written while the box is ticked.
                            // Otherwise the entry keeps whatever defaults CFGPropertyKey gives
                            // those fields.
                            boolean isChecked = (Boolean) layoutsById.get(layoutIdSlot21).findViewById(com.tormeren.float_window.R.id.checkbox_3_image).getTag();
                            if (isChecked) {
                                int rightJoystickX = ((SeekBar) layoutsById.get(layoutIdSlot21).findViewById(R.id.seekbar_right_joystick_associate_x)).getProgress();
                                int rightJoystickY = ((SeekBar) layoutsById.get(layoutIdSlot21).findViewById(R.id.seekbar_right_joystick_associate_y)).getProgress();

                                data.senVisualRJsX = rightJoystickX;
                                data.senVisualRJsY = rightJoystickY;
                            }
                        }
                        break;
                    case 1:
                        data.type = 4;
                        data.senty_x = layoutsById.get(layoutIdSlot22).getValue_1();
                        data.senty_y = layoutsById.get(layoutIdSlot22).getValue_2();
                        // speedy_gua comes from guaValue, which the seekbar_3 listener and the
                        // load keep current.
                        data.speedy_gua = guaValue;

                        // Unlike panel 21, both right-joystick values are always written here on
                        // the second device, whatever the tick.
                        if (secondDevice) {
                            int rightJoystickX = ((SeekBar) layoutsById.get(layoutIdSlot22).findViewById(R.id.seekbar_right_joystick_associate_x)).getProgress();
                            int rightJoystickY = ((SeekBar) layoutsById.get(layoutIdSlot22).findViewById(R.id.seekbar_right_joystick_associate_y)).getProgress();

                            data.sentyRJsX = rightJoystickX;
                            data.sentyRJsY = rightJoystickY;
                        }
                        break;
                    case 2:
                        // The second device writes type 34 with two sensitivities and the raw
                        // right-joystick progress. The first device writes type 10 with the radius
                        // and a js_link of 5.
                        if (secondDevice) {
                            data.type = 34;
                            data.senty_x = layoutsById.get(layoutIdSlot23).getValue_1();
                            data.senty_y = layoutsById.get(layoutIdSlot23).getValue_2();

                            data.senVisualRJsX = ((SeekBar) layoutsById.get(layoutIdSlot23).findViewById(R.id.seekbar_right_joystick_associate_x)).getProgress();
                        } else {
                            data.type = 10;
                            data.radius = layoutsById.get(layoutIdSlot23).getValue_1();
                            data.js_link = 5;
                        }
                        break;
                    case 3:
                        data.type = 11;
                        break;
                }
                break;
            case 2:
                switch (selectedSubType) {
                    case 0:
                        data.type = 5;
                        data.radius = layoutsById.get(layoutIdSlot31).getValue_1();
                        // js_link is value_3 (0 or 4) plus value_4 (0 or 2), for example 4 + 2 = 6
                        // with both boxes ticked.
                        data.js_link = layoutsById.get(layoutIdSlot31).getValue_3() + layoutsById.get(layoutIdSlot31).getValue_4();
                        break;
                    case 1:
                        data.type = 6;
                        if (layoutsById != null && layoutsById.get(layoutIdSlot32) != null) {
                            data.radius = layoutsById.get(layoutIdSlot32).getValue_1();
                            data.js_link = layoutsById.get(layoutIdSlot32).getValue_3() + layoutsById.get(layoutIdSlot32).getValue_4();
                        }
                        break;
                    case 2:
                        data.type = 7;
                        data.radius = layoutsById.get(layoutIdSlot33).getValue_1();
                        // Type 7 adds 8, so both ticked gives 4 + 8 + 2 = 14, the inverse of
                        // fillKeyData's subtraction.
                        data.js_link = layoutsById.get(layoutIdSlot33).getValue_3() + 8 + layoutsById.get(layoutIdSlot33).getValue_4();
                        break;
                    case 3:
                        // Row 3 of key type 2 is type 20 on the second device in mode 2, and
                        // otherwise type 1 with sub_type 2.
                        if (secondDevice && mode == 2) {
                            data.type = 20;
                        } else {
                            data.type = 1;
                            data.sub_type = 2;
                        }
                        break;
                    case 4:
                        // Row 4 is type 21 with only a radius on the second device in mode 2.
                        // Otherwise it is type 8, whose js_link is value_3, 17 or 1.
                        if (secondDevice && mode == 2) {
                            data.type = 21;
                            data.radius = layoutsById.get(layoutIdSlot35).getValue_1();
                        } else {
                            data.type = 8;
                            data.radius = layoutsById.get(layoutIdSlot35).getValue_1();
                            data.js_link = layoutsById.get(layoutIdSlot35).getValue_3();
                        }
                        break;
                    case 5:
                        data.type = 1;
                        data.sub_type = 3;
                        break;
                }
                break;
            case 3:
                // Rows 0 to 7 write angles 0, 180, 270, 90, 315, 45, 225 and 135, with range from
                // bar 1 and duration from bar 2 times 5, matching fillKeyData's table.
                switch (selectedSubType) {
                    case 0:
                        data.type = 2;
                        if (layoutsById != null && layoutsById.get(layoutIdSlot41) != null) {
                            data.range = layoutsById.get(layoutIdSlot41).getValue_1();
                            data.duration = layoutsById.get(layoutIdSlot41).getValue_2() * 5;
                            data.angle = 0;
                        }
                        break;
                    case 1:
                        data.type = 2;
                        data.range = layoutsById.get(layoutIdSlot42).getValue_1();
                        data.duration = layoutsById.get(layoutIdSlot42).getValue_2() * 5;
                        data.angle = 180;
                        break;
                    case 2:
                        data.type = 2;
                        data.range = layoutsById.get(layoutIdSlot43).getValue_1();
                        data.duration = layoutsById.get(layoutIdSlot43).getValue_2() * 5;
                        data.angle = 270;
                        break;
                    case 3:
                        data.type = 2;
                        data.range = layoutsById.get(layoutIdSlot44).getValue_1();
                        data.duration = layoutsById.get(layoutIdSlot44).getValue_2() * 5;
                        data.angle = 90;
                        break;
                    case 4:
                        data.type = 2;
                        data.range = layoutsById.get(layoutIdSlot45).getValue_1();
                        data.duration = layoutsById.get(layoutIdSlot45).getValue_2() * 5;
                        data.angle = 315;
                        break;
                    case 5:
                        data.type = 2;
                        data.range = layoutsById.get(layoutIdSlot46).getValue_1();
                        data.duration = layoutsById.get(layoutIdSlot46).getValue_2() * 5;
                        data.angle = 45;
                        break;
                    case 6:
                        data.type = 2;
                        data.range = layoutsById.get(layoutIdSlot47).getValue_1();
                        data.duration = layoutsById.get(layoutIdSlot47).getValue_2() * 5;
                        data.angle = 225;
                        break;
                    case 7:
                        data.type = 2;
                        data.range = layoutsById.get(layoutIdSlot48).getValue_1();
                        data.duration = layoutsById.get(layoutIdSlot48).getValue_2() * 5;
                        data.angle = 135;
                        break;
                }
                break;
        }
        AppLog.d("flydigitest deal pkey.toString():" + data.toString());

        // Key type 4 has no case in the switch above. On the second device it is cursor control,
        // so type 32 and its four speeds are set here and sent only if panel 51 exists.
        if (selectedKeyType == 4) {
            if (secondDevice) {
                data.type = 32;
                if (layoutsById != null && layoutsById.get(layoutIdCursor) != null) {
                    data.cursorControlSpeedX = ((SeekBar) layoutsById.get(layoutIdCursor).findViewById(com.tormeren.float_window.R.id.seekbar_1)).getProgress();
                    data.cursorControlSpeedY = ((SeekBar) layoutsById.get(layoutIdCursor).findViewById(com.tormeren.float_window.R.id.seekbar_2)).getProgress();

                    data.cursorRJsX = ((SeekBar) layoutsById.get(layoutIdCursor).findViewById(com.tormeren.float_window.R.id.seekbar_right_joystick_associate_x)).getProgress();
                    data.cursorRJsY = ((SeekBar) layoutsById.get(layoutIdCursor).findViewById(com.tormeren.float_window.R.id.seekbar_right_joystick_associate_y)).getProgress();

                    Message msg = new Message();
                    msg.what = 101;
                    msg.obj = data;
                    handler.sendMessage(msg);
                }
            } else {
                // Without the second device, key type 4 is the macro. A missing or empty macro
                // shows a message and returns before anything is sent or hidden.
                if (macro == null || macro != null && macro.macro_keys.size() == 0) {
                    ToastUtils.show(context.getString(R.string.str_lib_text_363));
                    return;
                }

                // The macro kind comes from the row. Only kind 2 sets next_vkey to 1 on the last
                // step; kinds 0 and 1 set it to 0.
                switch (selectedSubType) {
                    case 0:
                        macro.type = 0;
                        macro.macro_keys.get(macro.macro_keys.size() - 1).next_vkey = 0;
                        break;
                    case 1:
                        macro.type = 1;
                        macro.macro_keys.get(macro.macro_keys.size() - 1).next_vkey = 0;
                        break;
                    case 2:
                        macro.type = 2;
                        macro.macro_keys.get(macro.macro_keys.size() - 1).next_vkey = 1;
                        break;
                }

                Message msgMacro = new Message();
                msgMacro.what = 101;
                msgMacro.obj = macro;
                handler.sendMessage(msgMacro);
            }
        } else {
            // On the second device, key type 5 is the macro and follows the same checks and
            // next_vkey rule as the first device's key type 4.
            boolean isMacroType = secondDevice && selectedKeyType == 5;
            if (isMacroType) {
                if (macro == null || macro != null && macro.macro_keys.size() == 0) {
                    ToastUtils.show(context.getString(R.string.str_lib_text_363));
                    return;
                }

                switch (selectedSubType) {
                    case 0:
                        macro.type = 0;
                        macro.macro_keys.get(macro.macro_keys.size() - 1).next_vkey = 0;
                        break;
                    case 1:
                        macro.type = 1;
                        macro.macro_keys.get(macro.macro_keys.size() - 1).next_vkey = 0;
                        break;
                    case 2:
                        macro.type = 2;
                        macro.macro_keys.get(macro.macro_keys.size() - 1).next_vkey = 1;
                        break;
                }

                Message msgMacro = new Message();
                msgMacro.what = 101;
                msgMacro.obj = macro;
                handler.sendMessage(msgMacro);
            } else {
                // Every other key type sends the entry built above.
                Message msg = new Message();
                msg.what = 101;
                msg.obj = data;
                handler.sendMessage(msg);
            }
        }

        // Reached only after a message was sent; the early returns for an empty macro leave the
        // window open.
        hideWindow();
    }

    /**
     * Puts the current macro panel back to zero steps and no stop key. Panels not built yet are
     * skipped, and the count label only once it exists.
     */
    private void resetMacroUI() {
        Log.e("tormeren", "resetMacroUI");

        if (macroCountText != null) {
            macroCountText.setText("0" + context.getString(R.string.str_lib_text_355));
        }
        int layoutId;
        if (secondDevice) {
            layoutId = layoutIdMacro;
        } else {
            layoutId = layoutIdCursor;
        }
        if (layoutsById.get(layoutId) != null) {
            ((TextView) layoutsById.get(layoutId).findViewById(R.id.add_stop_key)).setText(context.getString(R.string.str_lib_text_319));
            ((TextView) layoutsById.get(layoutId).findViewById(R.id.value_stop_key)).setVisibility(View.GONE);
        }
    }

    /**
     * Receives the macro editor's result on the looper of the thread that built this object. what
     * 0 means finished, what 1 means closed without a result.
     */
    Handler macroHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // On finish, the editor is released, this window is shown again, 111 goes to
                    // the caller and the macro UI is reset before the returned macro is used.
                    releaseMacroEditor();
                    showWindow();
                    handler.sendEmptyMessage(111);
                    resetMacroUI();

                    // The editor may hand back a macro object. If it doesn't, the macro passed to
                    // it is kept.
                    if (msg.obj instanceof CFGPropertyMacro) {
                        macro = (CFGPropertyMacro) msg.obj;
                    }

                    macroCountText.setText(macro.macro_keys.size() + context.getString(R.string.str_lib_text_355));

                    // The returned macro is submitted straight away, so finishing in the editor
                    // also saves and closes this window. Failures are logged and reported.
                    try {
                        submitKey();
                    } catch (Exception e) {
                        AppLog.error(e, "");
                        CrashReport.postCatchedException(e);
                    }
                    break;
                case 1:
                    releaseMacroEditor();
                    break;
            }
        }
    };

    /**
     * Shows the overlay again after the macro editor and gives the VersionUtils show notice. It
     * does nothing to the view after destroyView.
     */
    public void showWindow() {
        VersionUtils.onShow(context);

        if (rootLayout != null) {
            rootLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the overlay without removing it from the window manager, so showWindow can bring it
     * back.
     */
    public void hideWindow() {
        VersionUtils.onHide(context);

        if (rootLayout != null) {
            rootLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stops events, removes the overlay from the window manager, closes any macro editor and gives
     * the hide notice. The null check makes a second call skip the removal.
     */
    public void destroyView() {
        unregisterEventBus();

        if (rootLayout != null) {
            rootLayout.setVisibility(View.GONE);
            windowManager.removeView(rootLayout);
            windowManager = null;
            rootLayout = null;
        }
        releaseMacroEditor();
        VersionUtils.onHide(context);
    }

    /**
     * Dismisses and drops the editor if one is open, so repeated calls are harmless.
     */
    private void releaseMacroEditor() {
        if (macroEditor != null) {
            macroEditor.dismiss();
            macroEditor = null;
        }
    }

    // Maps the pressed buttons of a device report to key codes and uses the first one as the macro stop key.
    public void onBluetoothData(byte[] value) {
        // Reports are ignored unless a stop key is awaited, and then only those that
        // KeyCodeProtocol accepts as key packets.
        if (!waitingForKey) {
            return;
        }

        if(!KeyCodeProtocol.isKeyPacket(value))
        {
            return;
        }

        // Masking with 0xFF turns each signed byte into 0 to 255 before the bit tests below.
        int byte4 = value[4] & 0xFF;
        int byte5 = value[5] & 0xFF;
        int byte8 = value[8] & 0xFF;
        int byte9 = value[9] & 0xFF;

        List<Integer> keyCodeList = new ArrayList<>();
        // In modes 0 and 2 each set bit adds a fixed key code. The list follows the order of the
        // checks, not the bit order: byte4 = 0xC0 gives [7, 6], so 7 becomes the stop key.
        if (mode == 0 || mode == 2) {
            if ((byte4 & 0x01) != 0) {
                keyCodeList.add(0);
            }

            if ((byte4 & 0x02) != 0) {
                keyCodeList.add(1);
            }

            if ((byte4 & 0x04) != 0) {
                keyCodeList.add(2);
            }

            if ((byte4 & 0x08) != 0) {
                keyCodeList.add(3);
            }

            if ((byte4 & 0x10) != 0) {
                keyCodeList.add(4);
            }

            if ((byte4 & 0x20) != 0) {
                keyCodeList.add(5);
            }

            if ((byte4 & 0x80) != 0) {
                keyCodeList.add(7);
            }
            if ((byte5 & 0x01) != 0) {
                keyCodeList.add(8);
            }

            if ((byte4 & 0x40) != 0) {
                keyCodeList.add(6);
            }
            if ((byte5 & 0x02) != 0) {
                keyCodeList.add(9);
            }
            if ((byte5 & 0x04) != 0) {
                keyCodeList.add(10);
            }
            if ((byte5 & 0x08) != 0) {
                keyCodeList.add(11);
            }
            if ((byte5 & 0x10) != 0) {
                keyCodeList.add(12);
            }
            if ((byte5 & 0x20) != 0) {
                keyCodeList.add(13);
            }
            if ((byte5 & 0x40) != 0) {
                keyCodeList.add(14);
            }
            if ((byte5 & 0x80) != 0) {
                keyCodeList.add(15);
            }
            if ((byte8 & 0x10) != 0) {
                keyCodeList.add(18);
            }
            if ((byte8 & 0x08) != 0) {
                keyCodeList.add(19);
            }
            if ((byte8 & 0x01) != 0) {
                keyCodeList.add(20);
            }
            if ((byte9 & 0x01) != 0) {
                keyCodeList.add(37);
            }
            if ((byte9 & 0x02) != 0) {
                keyCodeList.add(38);
            }
            if ((byte9 & 0x04) != 0) {
                keyCodeList.add(39);
            }
            if ((byte9 & 0x08) != 0) {
                keyCodeList.add(40);
            }
            if ((byte9 & 0x10) != 0) {
                keyCodeList.add(41);
            }
            if ((byte9 & 0x20) != 0) {
                keyCodeList.add(42);
            }
        } else if (mode == 1) {
            // In mode 1 a report with byte5 and byte8 at 0 and byte9 at 0x80 adds no key and is
            // dropped.
            if (byte5 == 0 && byte8 == 0 && byte9 == Integer.parseInt("80", 16)) {
                return;
            }

            // In mode 1 a nonzero byte5 is itself the key code, for example 0x04 gives 4, and it
            // comes first in the list.
            if (byte5 != 0) {
                keyCodeList.add(byte5);
            }

            // Each byte8 code accepts either of two exact values, for example 0x01 or 0x10 both
            // give 109. Values with other bits combined match none.
            if (byte8 == Integer.parseInt("01", 16) || byte8 == Integer.parseInt("10", 16)) {
                keyCodeList.add(109);
            }
            if (byte8 == Integer.parseInt("02", 16) || byte8 == Integer.parseInt("20", 16)) {
                keyCodeList.add(108);
            }
            if (byte8 == Integer.parseInt("04", 16) || byte8 == Integer.parseInt("40", 16)) {
                keyCodeList.add(111);
            }
            if (byte8 == Integer.parseInt("08", 16) || byte8 == Integer.parseInt("80", 16)) {
                keyCodeList.add(110);
            }
            // byte9 must equal one exact value, for example 0x81 gives 100. Any other modes leave
            // the list empty, and the report changes nothing.
            if (byte9 == Integer.parseInt("81", 16)) {
                keyCodeList.add(100);
            }
            if (byte9 == Integer.parseInt("82", 16)) {
                keyCodeList.add(101);
            }
            if (byte9 == Integer.parseInt("84", 16)) {
                keyCodeList.add(102);
            }
            if (byte9 == Integer.parseInt("90", 16)) {
                keyCodeList.add(103);
            }
            if (byte9 == Integer.parseInt("88", 16)) {
                keyCodeList.add(104);
            }
            if (byte9 == Integer.parseInt("a0", 16)) {
                keyCodeList.add(105);
            }
            if (byte9 == Integer.parseInt("c0", 16)) {
                keyCodeList.add(106);
            }
        }

        // Only the first code is used. If it equals the key being configured, a message is shown
        // and waiting goes on.
        if (keyCodeList.size() != 0) {
            if (keyCodeList.get(0) == keyId) {
                ToastUtils.show(context.getString(R.string.str_lib_text_364));
                return;
            }

            // An accepted key ends the wait, shows that key's icon on the current macro panel and
            // switches the button text to its filled state.
            waitingForKey = false;
            waitClickLayout.setVisibility(View.GONE);
            int layoutId;
            if (secondDevice) {
                layoutId = layoutIdMacro;
            } else {
                layoutId = layoutIdCursor;
            }
            ((TextView) layoutsById.get(layoutId).findViewById(R.id.value_stop_key)).setVisibility(View.VISIBLE);
            ((TextView) layoutsById.get(layoutId).findViewById(R.id.value_stop_key)).setBackgroundResource(KeyConfigMapper.getKeyIconRes(keyCodeList.get(0), deviceType, mode));
            ((TextView) layoutsById.get(layoutId).findViewById(R.id.add_stop_key)).setText(context.getString(R.string.str_lib_text_315));

            if (macro == null) {
                macro = new CFGPropertyMacro();
            }
            // The stop key is kept both as a code and as KeyConfigMapper's converted form, the
            // form fillKeyData converts back when the macro is loaded.
            macro.key_id_cancel = keyCodeList.get(0);
            macro.key_cancel = KeyConfigMapper.convertKey(keyCodeList.get(0), mode);
        }
    }
}
