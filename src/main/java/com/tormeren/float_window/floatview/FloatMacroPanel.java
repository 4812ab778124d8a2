/*
 * Shows a floating window, added directly to the WindowManager, where the user edits one
 * CFGSubPropertyMacro and hands it back through a Handler. Two lists pick a category and a
 * variant. Each pair maps to a layout number whose detail layout is inflated on first use and then
 * reused, keeping its own bar values and checkbox flags. Two panel-wide bars hold wait_time and
 * duration. showMask loads a mask into the bars and layouts, then replays list clicks to select
 * it; OK reads the same state back into a new mask and sends message 101, and Cancel sends 111.
 */
package com.tormeren.float_window.floatview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tormeren.base.util.FloatWindowParamManager;
import com.tormeren.DeviceHelper;
import com.tormeren.data.bean.CFGSubPropertyMacro;
import com.tormeren.data.event.BluetoothConnectStateEvent;
import com.tormeren.float_window.R;
import com.tormeren.keymap.DeviceSettings;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnClickListener only for the Cancel and OK texts; every other control gets its own
 * lambda or anonymous listener. Ordering between list selections relies on View.post and
 * postDelayed, so all calls are expected on the thread that owns the views.
 */
public class FloatMacroPanel implements View.OnClickListener {
    private Context context;
    private RelativeLayout rootLayout, layoutContent;
    private Handler mHandler;
    private TextView titleText, cancelText, okText;
    private ListView listView1, listView2;
    private FirstLevelAdapter adapter1, adapter2;
    private Button plus1Button, minus1Button;
    private Button plus2Button, minus2Button;
    private SeekBar seekBar1, seekBar2;
    private TextView valueText1, valueText2;
    private List<String> mList1 = new ArrayList<>(), mList2 = new ArrayList<>();
    /**
     * First-level labels. Positions 0, 1 and 2 are the firstLevel values that onClick turns into
     * mask type 1, types 5 and 6, and type 2 respectively.
     */
    private int[] menu_text = new int[]{R.string.str_lib_text_327, R.string.str_lib_text_329, R.string.str_lib_text_163};
    /**
     * Two-entry first list used only when mIsOld is set and the firmware version parses below
     * 5800, which leaves out the entry that leads to type 2.
     */
    private int[] menu_text_old = new int[]{R.string.str_lib_text_327, R.string.str_lib_text_329};
    /**
     * Second-level labels, one row per first-level position: row 0 has one entry, row 1 two (types
     * 5 and 6) and row 2 eight, whose positions onClick maps to the angles 0, 180, 270, 90, 315,
     * 45, 225 and 135.
     */
    private int[][] submenu_text = new int[][]{{R.string.str_lib_text_330}, {R.string.str_lib_text_166, R.string.str_lib_text_167}, {R.string.str_lib_text_342, R.string.str_lib_text_343, R.string.str_lib_text_344, R.string.str_lib_text_345, R.string.str_lib_text_346, R.string.str_lib_text_347, R.string.str_lib_text_348, R.string.str_lib_text_349}};
    /**
     * Used instead of submenu_text when deviceMode is 2; only row 1 differs, keeping just its
     * first entry, so in that mode only type 5 can be picked in category 1.
     */
    private int[][] submenu_text_2 = new int[][]{{R.string.str_lib_text_330}, {R.string.str_lib_text_166}, {R.string.str_lib_text_342, R.string.str_lib_text_343, R.string.str_lib_text_344, R.string.str_lib_text_345, R.string.str_lib_text_346, R.string.str_lib_text_347, R.string.str_lib_text_348, R.string.str_lib_text_349}};
    /**
     * firstLevel and secondLevel hold the current positions in the first and second lists, and
     * onClick builds the mask from them. firstTime is 1 until the first first-level click has been
     * handled.
     */
    private int firstLevel = 0, secondLevel = 0, firstTime = 1, seekBarProgress1 = 0, seekBarProgress2 = 0, deviceMode = 0;
    /**
     * Layout numbers follow (first-level position + 1) * 10 + second-level position + 1, the
     * formula onListView2ItemClick uses; 11 is category 0, variant 0.
     */
    private int baseLayout = 11;
    /**
     * For example category 2, variant 3 gives 3 * 10 + 3 + 1 = 34, the layout onClick reads for
     * angle 90, and category 1, variant 1 gives 22.
     */
    private int sLayout1 = 21, sLayout2 = 22, wasdLayout1 = 31, wasdLayout2 = 32, wasdLayout3 = 33, wasdLayout4 = 34, wasdLayout5 = 35, wasdLayout6 = 36, wasdLayout7 = 37, wasdLayout8 = 38;
    /**
     * Detail layout shown last by showLayout; it is hidden before the next one is shown, so at
     * most one is visible at a time.
     */
    private View last = null;
    /**
     * Every created detail layout in creation order; showMask walks it to reset all of them before
     * loading a mask.
     */
    private ArrayList<ExpandRelativeLayout> mLayoutList = new ArrayList<>();
    /**
     * The same layouts keyed by layout number; used for lazy creation, for writing a mask's values
     * into a layout and for reading them back on OK.
     */
    private Map<Integer, ExpandRelativeLayout> mLayoutMap = new HashMap<>();
    /**
     * Formats the panel-wide bar values with three decimals and at least one integer digit, e.g.
     * 13 * 0.008 = 0.104 shows as 0.104 and 0 shows as 0.000.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("##0.000");
    private WindowManager wManager;
    /**
     * Chooses the 0.015 or 0.008 step for the panel bars, allows the shorter first list on low
     * firmware, and makes resetLayout hide checkbox 1 and tv_unique.
     */
    private final boolean mIsOld;
    /**
     * Supplies the firmware version string that initData parses when choosing between the two
     * first-level lists.
     */
    private final BluetoothConnectStateEvent deviceEvent;
    /**
     * Order matters here: mIsOld and deviceMode must be set before initView, resetLayout and
     * initData read them, the base layout must exist before showMask resets the layouts, and the
     * lists must be filled before showMask posts clicks into them.
     */
    public FloatMacroPanel(Context context, Handler handler, CFGSubPropertyMacro mask, String title, boolean isSavedMask, boolean old,BluetoothConnectStateEvent deviceEvent) {
        this.context = context;
        mHandler = handler;
        mIsOld=old;
        this.deviceEvent=deviceEvent;
        // The mode read here drives two choices later: 1 makes initData hide first-level entry 1,
        // and 2 switches every list-2 fill to submenu_text_2.
        deviceMode = DeviceSettings.getInstance().getDeviceMode();

        initView();
        createExpandLayout(baseLayout);
        initData();
        showMask(mask, title, isSavedMask);
    }

    private void initData() {
        // The short list is chosen only when both conditions hold; a device without mIsOld, or
        // firmware at 5800 and above, gets all three entries.
        if (mIsOld&& DeviceHelper.parseVersion(deviceEvent.firmwareVersion)<5800){
            for (int i = 0; i < menu_text_old.length; i++) {
                mList1.add(context.getString(menu_text_old[i]));
            }
        }else {
            for (int i = 0; i < menu_text.length; i++) {
                mList1.add(context.getString(menu_text[i]));
            }
        }

        // The adapters were built over these same list objects in initView, so filling the lists
        // only needs a change notification.
        adapter1.notifyDataSetChanged();

        // List 2 starts with row 0 of the submenu, matching first-level position 0;
        // onListView1ItemClick clears and refills it on every later first-level selection.
        if(deviceMode == 2) {
            for(int i = 0; i<submenu_text_2[0].length; i++) {
                mList2.add(context.getString(submenu_text_2[0][i]));
            }
        }
        else {
            for(int i = 0; i<submenu_text[0].length; i++) {
                mList2.add(context.getString(submenu_text[0][i]));
            }
        }
        adapter2.notifyDataSetChanged();
        
        // In device mode 1 the adapter is asked to hide first-level entry 1. The call is posted,
        // so it runs later from the view's message queue rather than during construction, after
        // the list has its data.
        if(deviceMode == 1) {
            listView1.post(new Runnable() {
                @Override
                public void run() {
                    adapter1.hideChild(1);
                }
            });
        }
    }

    /**
     * Public entry that loads a mask; the constructor calls it and it can be called again on a
     * live panel. It resets the layouts, writes the mask into the bars, decides which list
     * positions select it, and posts clicks that show the matching detail layout. A saved mask
     * restores only the two panel bars and selects category 0, variant 0; otherwise mask.type
     * picks the category.
     */
    public void showMask(CFGSubPropertyMacro mask, String title, boolean isSavedMask) {
        // positions selected in the first and second list once the panel is shown
        int nFirstLevel = 0;
        int nSecondLevel = 1;
        // resetLayout puts each existing layout back to its default values, listeners and
        // unchecked boxes. It runs before the mask is applied, so the restored values below are
        // not overwritten.
        for (int i = 0; i < mLayoutList.size(); i++) {
            // Layouts first created inside the switch below get the same defaults from
            // createExpandLayout, which ends with resetLayout.
            resetLayout(mLayoutList.get(i).getId());
        }

        // The shown title is the caller's text with a fixed string resource appended.
        titleText.setText(title + context.getString(R.string.str_lib_text_322));
        // A change of progress fires the bar listeners set in initView, which refresh the text and
        // the seekBarProgress fields; the explicit reads and texts below cover the case where a
        // bar was already at that value and no callback came.
        seekBar1.setProgress(mask.wait_time);
        seekBar2.setProgress(mask.duration);
        seekBarProgress1 = seekBar1.getProgress();
        // Worked example: wait_time 100 shows 1.500 on an old device (100 * 0.015) and 0.800 on a
        // new one (100 * 0.008); the top of the range, 374, shows 5.610 or 2.992.
        if(mIsOld) {
            valueText1.setText(decimalFormat.format(seekBar1.getProgress()*0.015f));
            valueText2.setText(decimalFormat.format(seekBar2.getProgress()*0.015f));
        }
        else {
            valueText1.setText(decimalFormat.format(seekBar1.getProgress()*0.008f));
            valueText2.setText(decimalFormat.format(seekBar2.getProgress()*0.008f));
        }

        // A saved mask keeps category 0 and carries only the timing values applied above; no
        // detail layout is touched.
        if (isSavedMask) {
            nSecondLevel = 0;
        } else {
            Log.e("tormeren","wait_time:"+mask.wait_time+"  duration"+mask.duration);
            // Reads both bars back directly, so seekBarProgress2 equals the bar's progress even at
            // 0, where the bar listener would have stored 1.
            seekBar1.setProgress(mask.wait_time);
            seekBarProgress1 = seekBar1.getProgress();
            seekBar2.setProgress(mask.duration);
            seekBarProgress2 = seekBar2.getProgress();
            if(mIsOld) {
                valueText1.setText(decimalFormat.format(seekBarProgress1*0.015f));
                valueText2.setText(decimalFormat.format(seekBarProgress2*0.015f));
            }
            else {
                valueText1.setText(decimalFormat.format(seekBarProgress1*0.008f));
                valueText2.setText(decimalFormat.format(seekBarProgress2*0.008f));
            }
            // mask.type picks the category: 1 is category 0, 2 is category 2 with the variant
            // taken from mask.angle, 5 and 6 are variants 0 and 1 of category 1, and any other
            // type falls back to category 0, variant 0.
            switch (mask.type) {
                case 1:
                    nSecondLevel = 0;
                    break;
                case 2:
                    nFirstLevel = 2;
                    // Each angle maps to the list position that onClick turns back into the same
                    // angle, and that position's layout is created if needed before values are
                    // written; e.g. angle 90 gives position 3 and layout 34.
                    switch (mask.angle) {
                        case 0:
                            nSecondLevel = 0;
                            // The range goes into the first bar and duration divided by 5 into the
                            // second, e.g. duration 25 sets progress 5; integer division drops any
                            // remainder, and SeekBar clamps anything above the bar max of 24.
                            if (mLayoutMap.get(wasdLayout1) == null) {
                                createExpandLayout(wasdLayout1);
                            }
                            ((SeekBar) mLayoutMap.get(wasdLayout1).findViewById(R.id.seekbar_1)).setProgress(mask.range);
                            ((SeekBar) mLayoutMap.get(wasdLayout1).findViewById(R.id.seekbar_2)).setProgress(mask.duration / 5);
                            break;
                        case 180:
                            nSecondLevel = 1;
                            if (mLayoutMap.get(wasdLayout2) == null) {
                                createExpandLayout(wasdLayout2);
                            }
                            ((SeekBar) mLayoutMap.get(wasdLayout2).findViewById(R.id.seekbar_1)).setProgress(mask.range);
                            ((SeekBar) mLayoutMap.get(wasdLayout2).findViewById(R.id.seekbar_2)).setProgress(mask.duration / 5);
                            break;
                        case 270:
                            nSecondLevel = 2;
                            if (mLayoutMap.get(wasdLayout3) == null) {
                                createExpandLayout(wasdLayout3);
                            }
                            ((SeekBar) mLayoutMap.get(wasdLayout3).findViewById(R.id.seekbar_1)).setProgress(mask.range);
                            ((SeekBar) mLayoutMap.get(wasdLayout3).findViewById(R.id.seekbar_2)).setProgress(mask.duration / 5);
                            break;
                        case 90:
                            nSecondLevel = 3;
                            if (mLayoutMap.get(wasdLayout4) == null) {
                                createExpandLayout(wasdLayout4);
                            }
                            ((SeekBar) mLayoutMap.get(wasdLayout4).findViewById(R.id.seekbar_1)).setProgress(mask.range);
                            ((SeekBar) mLayoutMap.get(wasdLayout4).findViewById(R.id.seekbar_2)).setProgress(mask.duration / 5);
                            break;
                        case 315:
                            nSecondLevel = 4;
                            if (mLayoutMap.get(wasdLayout5) == null) {
                                createExpandLayout(wasdLayout5);
                            }
                            ((SeekBar) mLayoutMap.get(wasdLayout5).findViewById(R.id.seekbar_1)).setProgress(mask.range);
                            ((SeekBar) mLayoutMap.get(wasdLayout5).findViewById(R.id.seekbar_2)).setProgress(mask.duration / 5);
                            break;
                        // Positions 5 and 6 do not follow the angle order: 225 maps to position 6
                        // and 45 to position 5, matching the table in onClick.
                        case 225:
                            nSecondLevel = 6;
                            if (mLayoutMap.get(wasdLayout7) == null) {
                                createExpandLayout(wasdLayout7);
                            }
                            ((SeekBar) mLayoutMap.get(wasdLayout7).findViewById(R.id.seekbar_1)).setProgress(mask.range);
                            ((SeekBar) mLayoutMap.get(wasdLayout7).findViewById(R.id.seekbar_2)).setProgress(mask.duration / 5);
                            break;
                        case 45:
                            nSecondLevel = 5;
                            if (mLayoutMap.get(wasdLayout6) == null) {
                                createExpandLayout(wasdLayout6);
                            }
                            ((SeekBar) mLayoutMap.get(wasdLayout6).findViewById(R.id.seekbar_1)).setProgress(mask.range);
                            ((SeekBar) mLayoutMap.get(wasdLayout6).findViewById(R.id.seekbar_2)).setProgress(mask.duration / 5);
                            break;
                        case 135:
                            nSecondLevel = 7;
                            if (mLayoutMap.get(wasdLayout8) == null) {
                                createExpandLayout(wasdLayout8);
                            }
                            ((SeekBar) mLayoutMap.get(wasdLayout8).findViewById(R.id.seekbar_1)).setProgress(mask.range);
                            ((SeekBar) mLayoutMap.get(wasdLayout8).findViewById(R.id.seekbar_2)).setProgress(mask.duration / 5);
                            break;
                        // An angle outside the eight listed values falls back to category 0,
                        // variant 0 and writes into no layout.
                        default:
                            nFirstLevel = 0;
                            nSecondLevel = 0;
                            break;
                    }
                    break;
                case 5:
                    nFirstLevel = 1;
                    nSecondLevel = 0;

                    // radius goes into the layout's first bar; js_link is split back into the two
                    // checkboxes below.
                    if (mLayoutMap.get(sLayout1) == null) {
                        createExpandLayout(sLayout1);
                    }
                    ((SeekBar) mLayoutMap.get(sLayout1).findViewById(R.id.seekbar_1)).setProgress(mask.radius);
                    // Each performClick runs toggleCheckbox1 or toggleCheckbox2, which set the
                    // layout's parts to 4 and 2. resetLayout has just unticked both, so every
                    // click here ticks. On OK the parts are added again, so js_link 6 ticks both
                    // and comes back as 4 + 2 = 6. Values other than 2, 4 and 6 leave both
                    // unticked, giving 0.
                    switch (mask.js_link) {
                        case 4:
                            ((ImageView) mLayoutMap.get(sLayout1).findViewById(R.id.checkbox_1)).performClick();
                            break;
                        case 2:
                            ((ImageView) mLayoutMap.get(sLayout1).findViewById(R.id.checkbox_2)).performClick();
                            break;
                        case 6:
                            ((ImageView) mLayoutMap.get(sLayout1).findViewById(R.id.checkbox_1)).performClick();
                            ((ImageView) mLayoutMap.get(sLayout1).findViewById(R.id.checkbox_2)).performClick();
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    nFirstLevel = 1;
                    nSecondLevel = 1;

                    // Same restore as type 5, on the layout for category 1, variant 1.
                    if (mLayoutMap.get(sLayout2) == null) {
                        createExpandLayout(sLayout2);
                    }
                    ((SeekBar) mLayoutMap.get(sLayout2).findViewById(R.id.seekbar_1)).setProgress(mask.radius);
                    switch (mask.js_link) {
                        case 4:
                            ((ImageView) mLayoutMap.get(sLayout2).findViewById(R.id.checkbox_1)).performClick();
                            break;
                        case 2:
                            ((ImageView) mLayoutMap.get(sLayout2).findViewById(R.id.checkbox_2)).performClick();
                            break;
                        case 6:
                            ((ImageView) mLayoutMap.get(sLayout2).findViewById(R.id.checkbox_1)).performClick();
                            ((ImageView) mLayoutMap.get(sLayout2).findViewById(R.id.checkbox_2)).performClick();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    nFirstLevel = 0;
                    nSecondLevel = 0;
                    break;
            }
        }

        // Copied into final locals so the posted lambdas can capture them.
        final int mFirstLevel = nFirstLevel;
        final int mSecondLevel = nSecondLevel;

        // Replaying clicks runs the normal item handlers, so the lists, firstLevel, secondLevel
        // and the visible layout end up as after user taps. The first-level click refills list 2.
        // On the first call firstTime stops it from auto-clicking position 0; on later calls its
        // posted position-0 click runs before the delayed one below.
        listView1.post(() -> {
            selectFirstLevel(mFirstLevel);
        });

        // The 300 ms delay puts this click after the first-level click and any position-0 click it
        // posts, so the mask's variant is the one selected last.
        listView2.postDelayed(() -> {
            selectSecondLevel(mSecondLevel);
        },300);
    }

    /**
     * Builds a fresh row view only to pass to performItemClick, which calls the listener set in
     * initView; the handlers use only the position, not the view.
     */
    private void selectFirstLevel(int mFirstLevel) {
        listView1.performItemClick(listView1.getAdapter().getView(mFirstLevel, null, null), mFirstLevel, listView1.getItemIdAtPosition(mFirstLevel));
    }
    private void selectSecondLevel(int mSecondLevel) {
        listView2.performItemClick(listView2.getAdapter().getView(mSecondLevel, null, null), mSecondLevel, listView2.getItemIdAtPosition(mSecondLevel));
    }

    /**
     * Inflates the panel, wires both lists and both panel bars, and finally adds the root to the
     * WindowManager as its own window, so the panel is on screen from construction. The default
     * bar values set here are replaced by showMask.
     */
    private void initView() {
        rootLayout = (RelativeLayout) View.inflate(context, R.layout.service_floating_setting_macro, null);
        titleText = (TextView) rootLayout.findViewById(R.id.tv_title);
        cancelText = (TextView) rootLayout.findViewById(R.id.tv_cancel);
        okText = (TextView) rootLayout.findViewById(R.id.tv_ok);
        cancelText.setOnClickListener(this);
        okText.setOnClickListener(this);
        layoutContent = (RelativeLayout) rootLayout.findViewById(R.id.layout_relativeLayout);
        listView1 = (ListView) rootLayout.findViewById(R.id.listview_1);
        listView2 = (ListView) rootLayout.findViewById(R.id.listview_2);
        // Both adapters are built over the list objects that initData and onListView1ItemClick
        // fill; the last argument gives each adapter its level.
        adapter1 = new FirstLevelAdapter(context, listView1, mList1, 1);
        adapter2 = new FirstLevelAdapter(context, listView2, mList2, 2);
        listView1.setAdapter(adapter1);
        listView2.setAdapter(adapter2);
        // Both item listeners forward to the handlers below, which use only the position argument.
        listView1.setOnItemClickListener((adapterView, view, i, l) -> {
            onListView1ItemClick(adapterView, view, i, l);
        });
        listView2.setOnItemClickListener((adapterView, view, i, l) -> {
            onListView2ItemClick(adapterView, view, i, l);
        });

        plus1Button = (Button) rootLayout.findViewById(R.id.macro_btn_plus_1);
        minus1Button = (Button) rootLayout.findViewById(R.id.macro_btn_minus_1);
        seekBar1 = (SeekBar) rootLayout.findViewById(R.id.macro_seekbar_1);
        valueText1 = (TextView) rootLayout.findViewById(R.id.macro_value_1);
        plus2Button = (Button) rootLayout.findViewById(R.id.macro_btn_plus_2);
        minus2Button = (Button) rootLayout.findViewById(R.id.macro_btn_minus_2);
        seekBar2 = (SeekBar) rootLayout.findViewById(R.id.macro_seekbar_2);
        valueText2 = (TextView) rootLayout.findViewById(R.id.macro_value_2);

        // Old devices use a 0.015 step with default 7, new ones 0.008 with default 13, so the
        // default wait shows 0.105 or 0.104.
        float value1_unit=0;
        float value2_unit=0;
        if(mIsOld) {
            seekBar1.setProgress(7);
            value1_unit=0.015f;
        }
        else {
            seekBar1.setProgress(13);
            value1_unit=0.008f;
        }
        // setProgress runs before setMax; the defaults 7 and 13 lie below a SeekBar's default max
        // of 100, so they are not clipped.
        seekBar1.setMax(374);
        // No listener is attached yet, so the text and seekBarProgress1 are set by hand here.
        valueText1.setText(decimalFormat.format(seekBar1.getProgress()*value1_unit));
        seekBarProgress1 = seekBar1.getProgress();

        seekBar2.setMax(374);
        if(mIsOld) {
            // Duration starts at 1 on both kinds of device, showing 0.015 or 0.008.
            seekBar2.setProgress(1);
            value2_unit=0.015f;
        }
        else {
            seekBar2.setProgress(1);
            value2_unit=0.008f;
        }
        valueText2.setText(decimalFormat.format(seekBar2.getProgress()*value2_unit));
        seekBarProgress2 = seekBar2.getProgress();

        plus1Button.setOnClickListener(v -> {
            onPlus1ButtonClick(v);
        });

        minus1Button.setOnClickListener(v -> {
            onMinus1ButtonClick(v);
        });

        // Copied into effectively final locals so the anonymous listeners can read them.
        float finalValue1_unit = value1_unit;
        // Keeps the text and seekBarProgress1 in step with every change, whether it comes from
        // dragging, the plus and minus buttons or showMask.
        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                valueText1.setText(decimalFormat.format(i* finalValue1_unit));
                seekBarProgress1 = i;

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        plus2Button.setOnClickListener(v -> {
            onPlus2ButtonClick(v);
        });

        minus2Button.setOnClickListener(v -> {
            onMinus2ButtonClick(v);
        });

        float finalValue2_unit = value2_unit;
        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // A change to 0 is shown and stored as 1, so seekBarProgress2 stays at least 1
                // through this path even though the bar can sit at 0.
                if (i<=0) {
                    i = 1;
                }
                valueText2.setText(decimalFormat.format(i* finalValue2_unit));
                seekBarProgress2 = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The panel is a separate window; release removes it through this same WindowManager.
        wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wManager.addView(rootLayout, FloatWindowParamManager.getFloatLayoutParam(true, true));
    }
    /**
     * Rebuilds list 2 from the submenu row for position i, e.g. position 2 gives the eight angle
     * entries, and records firstLevel. secondLevel keeps its old value until a second-level click
     * sets it.
     */
    private void onListView1ItemClick(AdapterView adapterView, View view, int i, long l) {
        mList2.clear();
        if(deviceMode == 2) {
            for(int j = 0; j<submenu_text_2[i].length; j++) {
                mList2.add(context.getString(submenu_text_2[i][j]));
            }
        }
        else {
            for(int j = 0; j<submenu_text[i].length; j++) {
                mList2.add(context.getString(submenu_text[i][j]));
            }
        }

        firstLevel = i;
        adapter2.notifyDataSetChanged();
        // After the first selection every first-level click posts a click on variant 0, so
        // switching category shows that category's first detail layout and sets secondLevel to 0.
        if (firstTime == 1) {
            firstTime = 0;
        } else {
            listView2.post(() -> {
                // Posting lets the adapter change above apply before the click reaches
                // onListView2ItemClick, which then sets secondLevel and shows the layout.
                listView2.performItemClick(listView2.getAdapter().getView(0, null, null), 0, listView2.getItemIdAtPosition(0));
            });

        }
        adapter1.selectItem(i);
    }
    /**
     * Records the variant and shows its layout, numbered (firstLevel + 1) * 10 + i + 1; a
     * firstLevel of 4 maps to 51 instead.
     */
    private void onListView2ItemClick(AdapterView adapterView, View view, int i, long l) {
        secondLevel = i;
        adapter2.selectItem(i);
        if (firstLevel == 4) {
            showLayout(51);
        } else {
            showLayout((firstLevel + 1) * 10 + i + 1);
        }
    }
    /**
     * Steps the wait bar by one within 0 to max; each setProgress goes through the bar listener,
     * which updates the text and seekBarProgress1.
     */
    private void onPlus1ButtonClick(View v) {
        if (seekBar1.getProgress() < seekBar1.getMax()) {
            seekBar1.setProgress(seekBar1.getProgress() + 1);
        }
    }
    private void onMinus1ButtonClick(View v) {
        if (seekBar1.getProgress() > 0) {
            seekBar1.setProgress(seekBar1.getProgress() - 1);
        }
    }
    private void onPlus2ButtonClick(View v) {
        if (seekBar2.getProgress() < seekBar2.getMax()) {
            seekBar2.setProgress(seekBar2.getProgress() + 1);
        }
    }
    /**
     * Stops at 1, so the buttons never take the duration below one step; plus2 stops at the max of
     * 374.
     */
    private void onMinus2ButtonClick(View v) {
        if (seekBar2.getProgress() > 1) {
            seekBar2.setProgress(seekBar2.getProgress() - 1);
        }
    }
    /**
     * Inflates the detail layout for one layout number, hides the parts that number does not use,
     * and registers it in both mLayoutList and mLayoutMap. It then applies the defaults through
     * resetLayout. Numbers with no case here register nothing.
     */
    private void createExpandLayout(int layoutNumber) {
        switch (layoutNumber) {
            case 11:
                ExpandRelativeLayout baseLayoutM = (ExpandRelativeLayout) View.inflate(context, R.layout.layout_floatingsetting_tool_key, null);
                // The view id is set to the layout number, because resetLayout reads the id
                // back to choose the bar ranges.
                baseLayoutM.setId(baseLayout);
                // The base layout hides the whole two-bar block and shows only its description
                // text.
                baseLayoutM.findViewById(R.id.layout_two_bar).setVisibility(View.GONE);
                // Only the base layout gets explicit layout params here; the others are added
                // without any.
                baseLayoutM.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layoutContent.addView(baseLayoutM);
                mLayoutList.add(baseLayoutM);
                mLayoutMap.put(baseLayout, baseLayoutM);
                ((TextView) baseLayoutM.findViewById(R.id.desc)).setText(context.getString(R.string.str_lib_text_425));

                break;
            case 21:
                // Types 5 and 6 keep a single bar labelled through tv_1 and show the checkbox row
                // that holds js_link; the second bar, its label, the lock and both tip rows are
                // hidden.
                ExpandRelativeLayout sLayout1M = (ExpandRelativeLayout) View.inflate(context, R.layout.layout_floatingsetting_tool_key, null);
                sLayout1M.setId(sLayout1);
                sLayout1M.findViewById(R.id.layout_bar_2).setVisibility(View.GONE);
                sLayout1M.findViewById(R.id.tv_2).setVisibility(View.GONE);
                sLayout1M.findViewById(R.id.layout_locking).setVisibility(View.GONE);
                sLayout1M.findViewById(R.id.layout_tip_1).setVisibility(View.GONE);
                sLayout1M.findViewById(R.id.layout_tip_2).setVisibility(View.GONE);
                sLayout1M.findViewById(R.id.layout_checkbox).setVisibility(View.VISIBLE);

                ((TextView) sLayout1M.findViewById(R.id.tv_1)).setText(context.getString(R.string.str_lib_text_85));
                layoutContent.addView(sLayout1M);
                mLayoutList.add(sLayout1M);
                mLayoutMap.put(sLayout1, sLayout1M);
                ((TextView) sLayout1M.findViewById(R.id.desc)).setText(context.getString(R.string.str_lib_text_207));
                break;
            case 22:
                ExpandRelativeLayout sLayout2M = (ExpandRelativeLayout) View.inflate(context, R.layout.layout_floatingsetting_tool_key, null);
                sLayout2M.setId(sLayout2);
                sLayout2M.findViewById(R.id.layout_bar_2).setVisibility(View.GONE);
                sLayout2M.findViewById(R.id.tv_2).setVisibility(View.GONE);
                sLayout2M.findViewById(R.id.layout_locking).setVisibility(View.GONE);
                sLayout2M.findViewById(R.id.layout_tip_1).setVisibility(View.GONE);
                sLayout2M.findViewById(R.id.layout_tip_2).setVisibility(View.GONE);
                sLayout2M.findViewById(R.id.layout_checkbox).setVisibility(View.VISIBLE);

                ((TextView) sLayout2M.findViewById(R.id.tv_1)).setText(context.getString(R.string.str_lib_text_85));
                layoutContent.addView(sLayout2M);
                mLayoutList.add(sLayout2M);
                mLayoutMap.put(sLayout2, sLayout2M);
                ((TextView) sLayout2M.findViewById(R.id.desc)).setText(context.getString(R.string.str_lib_text_208));
                break;
            case 31:
                // Angle layouts 31 to 38 differ only in id and description: one visible bar for
                // the range with its first tip row, while the second bar, its label and the lock
                // are hidden and unit_2 is shown.
                ExpandRelativeLayout wasdLayout1M = (ExpandRelativeLayout) View.inflate(context, R.layout.layout_floatingsetting_tool_key, null);
                wasdLayout1M.setId(wasdLayout1);
                wasdLayout1M.findViewById(R.id.layout_locking).setVisibility(View.GONE);
                wasdLayout1M.findViewById(R.id.layout_bar_2).setVisibility(View.GONE);
                wasdLayout1M.findViewById(R.id.tv_2).setVisibility(View.GONE);
                wasdLayout1M.findViewById(R.id.layout_tip_2).setVisibility(View.GONE);
                ((TextView) wasdLayout1M.findViewById(R.id.tv_1)).setText(context.getString(R.string.str_lib_text_359));
                ((TextView) wasdLayout1M.findViewById(R.id.tv_2)).setText(context.getString(R.string.str_lib_text_360));
                ((TextView) wasdLayout1M.findViewById(R.id.tip_left_1)).setText(context.getString(R.string.str_lib_text_317));
                ((TextView) wasdLayout1M.findViewById(R.id.tip_right_1)).setText(context.getString(R.string.str_lib_text_318));
                ((TextView) wasdLayout1M.findViewById(R.id.tip_left_2)).setText(context.getString(R.string.str_lib_text_139));
                ((TextView) wasdLayout1M.findViewById(R.id.tip_right_2)).setText(context.getString(R.string.str_lib_text_138));
                wasdLayout1M.findViewById(R.id.unit_2).setVisibility(View.VISIBLE);
                layoutContent.addView(wasdLayout1M);
                mLayoutList.add(wasdLayout1M);
                mLayoutMap.put(wasdLayout1, wasdLayout1M);
                ((TextView) wasdLayout1M.findViewById(R.id.desc)).setText(context.getString(R.string.str_lib_text_213));
                break;
            case 32:
                ExpandRelativeLayout wasdLayout2M = (ExpandRelativeLayout) View.inflate(context, R.layout.layout_floatingsetting_tool_key, null);
                wasdLayout2M.setId(wasdLayout2);
                wasdLayout2M.findViewById(R.id.layout_locking).setVisibility(View.GONE);
                wasdLayout2M.findViewById(R.id.layout_bar_2).setVisibility(View.GONE);
                wasdLayout2M.findViewById(R.id.tv_2).setVisibility(View.GONE);
                wasdLayout2M.findViewById(R.id.layout_tip_2).setVisibility(View.GONE);
                ((TextView) wasdLayout2M.findViewById(R.id.tv_1)).setText(context.getString(R.string.str_lib_text_359));
                ((TextView) wasdLayout2M.findViewById(R.id.tv_2)).setText(context.getString(R.string.str_lib_text_360));
                ((TextView) wasdLayout2M.findViewById(R.id.tip_left_1)).setText(context.getString(R.string.str_lib_text_317));
                ((TextView) wasdLayout2M.findViewById(R.id.tip_right_1)).setText(context.getString(R.string.str_lib_text_318));
                ((TextView) wasdLayout2M.findViewById(R.id.tip_left_2)).setText(context.getString(R.string.str_lib_text_139));
                ((TextView) wasdLayout2M.findViewById(R.id.tip_right_2)).setText(context.getString(R.string.str_lib_text_138));
                wasdLayout2M.findViewById(R.id.unit_2).setVisibility(View.VISIBLE);
                layoutContent.addView(wasdLayout2M);
                mLayoutList.add(wasdLayout2M);
                mLayoutMap.put(wasdLayout2, wasdLayout2M);
                ((TextView) wasdLayout2M.findViewById(R.id.desc)).setText(context.getString(R.string.str_lib_text_214));
                break;
            case 33:
                ExpandRelativeLayout wasdLayout3M = (ExpandRelativeLayout) View.inflate(context, R.layout.layout_floatingsetting_tool_key, null);
                wasdLayout3M.setId(wasdLayout3);
                wasdLayout3M.findViewById(R.id.layout_locking).setVisibility(View.GONE);
                wasdLayout3M.findViewById(R.id.layout_bar_2).setVisibility(View.GONE);
                wasdLayout3M.findViewById(R.id.tv_2).setVisibility(View.GONE);
                wasdLayout3M.findViewById(R.id.layout_tip_2).setVisibility(View.GONE);
                ((TextView) wasdLayout3M.findViewById(R.id.tv_1)).setText(context.getString(R.string.str_lib_text_359));
                ((TextView) wasdLayout3M.findViewById(R.id.tv_2)).setText(context.getString(R.string.str_lib_text_360));
                ((TextView) wasdLayout3M.findViewById(R.id.tip_left_1)).setText(context.getString(R.string.str_lib_text_317));
                ((TextView) wasdLayout3M.findViewById(R.id.tip_right_1)).setText(context.getString(R.string.str_lib_text_318));
                ((TextView) wasdLayout3M.findViewById(R.id.tip_left_2)).setText(context.getString(R.string.str_lib_text_139));
                ((TextView) wasdLayout3M.findViewById(R.id.tip_right_2)).setText(context.getString(R.string.str_lib_text_138));
                wasdLayout3M.findViewById(R.id.unit_2).setVisibility(View.VISIBLE);
                layoutContent.addView(wasdLayout3M);
                mLayoutList.add(wasdLayout3M);
                mLayoutMap.put(wasdLayout3, wasdLayout3M);
                ((TextView) wasdLayout3M.findViewById(R.id.desc)).setText(context.getString(R.string.str_lib_text_215));
                break;
            case 34:
                ExpandRelativeLayout wasdLayout4M = (ExpandRelativeLayout) View.inflate(context, R.layout.layout_floatingsetting_tool_key, null);
                wasdLayout4M.setId(wasdLayout4);
                wasdLayout4M.findViewById(R.id.layout_locking).setVisibility(View.GONE);
                wasdLayout4M.findViewById(R.id.layout_bar_2).setVisibility(View.GONE);
                wasdLayout4M.findViewById(R.id.tv_2).setVisibility(View.GONE);
                wasdLayout4M.findViewById(R.id.layout_tip_2).setVisibility(View.GONE);
                ((TextView) wasdLayout4M.findViewById(R.id.tv_1)).setText(context.getString(R.string.str_lib_text_359));
                ((TextView) wasdLayout4M.findViewById(R.id.tv_2)).setText(context.getString(R.string.str_lib_text_360));
                ((TextView) wasdLayout4M.findViewById(R.id.tip_left_1)).setText(context.getString(R.string.str_lib_text_317));
                ((TextView) wasdLayout4M.findViewById(R.id.tip_right_1)).setText(context.getString(R.string.str_lib_text_318));
                ((TextView) wasdLayout4M.findViewById(R.id.tip_left_2)).setText(context.getString(R.string.str_lib_text_139));
                ((TextView) wasdLayout4M.findViewById(R.id.tip_right_2)).setText(context.getString(R.string.str_lib_text_138));
                wasdLayout4M.findViewById(R.id.unit_2).setVisibility(View.VISIBLE);
                layoutContent.addView(wasdLayout4M);
                mLayoutList.add(wasdLayout4M);
                mLayoutMap.put(wasdLayout4, wasdLayout4M);
                ((TextView) wasdLayout4M.findViewById(R.id.desc)).setText(context.getString(R.string.str_lib_text_216));
                break;
            case 35:
                ExpandRelativeLayout wasdLayout5M = (ExpandRelativeLayout) View.inflate(context, R.layout.layout_floatingsetting_tool_key, null);
                wasdLayout5M.setId(wasdLayout5);
                wasdLayout5M.findViewById(R.id.layout_locking).setVisibility(View.GONE);
                wasdLayout5M.findViewById(R.id.layout_bar_2).setVisibility(View.GONE);
                wasdLayout5M.findViewById(R.id.tv_2).setVisibility(View.GONE);
                wasdLayout5M.findViewById(R.id.layout_tip_2).setVisibility(View.GONE);
                ((TextView) wasdLayout5M.findViewById(R.id.tv_1)).setText(context.getString(R.string.str_lib_text_359));
                ((TextView) wasdLayout5M.findViewById(R.id.tv_2)).setText(context.getString(R.string.str_lib_text_360));
                ((TextView) wasdLayout5M.findViewById(R.id.tip_left_1)).setText(context.getString(R.string.str_lib_text_317));
                ((TextView) wasdLayout5M.findViewById(R.id.tip_right_1)).setText(context.getString(R.string.str_lib_text_318));
                ((TextView) wasdLayout5M.findViewById(R.id.tip_left_2)).setText(context.getString(R.string.str_lib_text_139));
                ((TextView) wasdLayout5M.findViewById(R.id.tip_right_2)).setText(context.getString(R.string.str_lib_text_138));
                wasdLayout5M.findViewById(R.id.unit_2).setVisibility(View.VISIBLE);
                layoutContent.addView(wasdLayout5M);
                mLayoutList.add(wasdLayout5M);
                mLayoutMap.put(wasdLayout5, wasdLayout5M);
                ((TextView) wasdLayout5M.findViewById(R.id.desc)).setText(context.getString(R.string.str_lib_text_217));
                break;
            case 36:
                ExpandRelativeLayout wasdLayout6M = (ExpandRelativeLayout) View.inflate(context, R.layout.layout_floatingsetting_tool_key, null);
                wasdLayout6M.setId(wasdLayout6);
                wasdLayout6M.findViewById(R.id.layout_locking).setVisibility(View.GONE);
                wasdLayout6M.findViewById(R.id.layout_bar_2).setVisibility(View.GONE);
                wasdLayout6M.findViewById(R.id.tv_2).setVisibility(View.GONE);
                wasdLayout6M.findViewById(R.id.layout_tip_2).setVisibility(View.GONE);
                ((TextView) wasdLayout6M.findViewById(R.id.tv_1)).setText(context.getString(R.string.str_lib_text_359));
                ((TextView) wasdLayout6M.findViewById(R.id.tv_2)).setText(context.getString(R.string.str_lib_text_360));
                ((TextView) wasdLayout6M.findViewById(R.id.tip_left_1)).setText(context.getString(R.string.str_lib_text_317));
                ((TextView) wasdLayout6M.findViewById(R.id.tip_right_1)).setText(context.getString(R.string.str_lib_text_318));
                ((TextView) wasdLayout6M.findViewById(R.id.tip_left_2)).setText(context.getString(R.string.str_lib_text_139));
                ((TextView) wasdLayout6M.findViewById(R.id.tip_right_2)).setText(context.getString(R.string.str_lib_text_138));
                wasdLayout6M.findViewById(R.id.unit_2).setVisibility(View.VISIBLE);
                layoutContent.addView(wasdLayout6M);
                mLayoutList.add(wasdLayout6M);
                mLayoutMap.put(wasdLayout6, wasdLayout6M);
                ((TextView) wasdLayout6M.findViewById(R.id.desc)).setText(context.getString(R.string.str_lib_text_218));
                break;
            case 37:
                ExpandRelativeLayout wasdLayout7M = (ExpandRelativeLayout) View.inflate(context, R.layout.layout_floatingsetting_tool_key, null);
                wasdLayout7M.setId(wasdLayout7);
                wasdLayout7M.findViewById(R.id.layout_locking).setVisibility(View.GONE);
                wasdLayout7M.findViewById(R.id.layout_bar_2).setVisibility(View.GONE);
                wasdLayout7M.findViewById(R.id.tv_2).setVisibility(View.GONE);
                wasdLayout7M.findViewById(R.id.layout_tip_2).setVisibility(View.GONE);
                ((TextView) wasdLayout7M.findViewById(R.id.tv_1)).setText(context.getString(R.string.str_lib_text_359));
                ((TextView) wasdLayout7M.findViewById(R.id.tv_2)).setText(context.getString(R.string.str_lib_text_360));
                ((TextView) wasdLayout7M.findViewById(R.id.tip_left_1)).setText(context.getString(R.string.str_lib_text_317));
                ((TextView) wasdLayout7M.findViewById(R.id.tip_right_1)).setText(context.getString(R.string.str_lib_text_318));
                ((TextView) wasdLayout7M.findViewById(R.id.tip_left_2)).setText(context.getString(R.string.str_lib_text_139));
                ((TextView) wasdLayout7M.findViewById(R.id.tip_right_2)).setText(context.getString(R.string.str_lib_text_138));
                wasdLayout7M.findViewById(R.id.unit_2).setVisibility(View.VISIBLE);
                layoutContent.addView(wasdLayout7M);
                mLayoutList.add(wasdLayout7M);
                mLayoutMap.put(wasdLayout7, wasdLayout7M);
                ((TextView) wasdLayout7M.findViewById(R.id.desc)).setText(context.getString(R.string.str_lib_text_219));
                break;
            case 38:
                ExpandRelativeLayout wasdLayout8M = (ExpandRelativeLayout) View.inflate(context, R.layout.layout_floatingsetting_tool_key, null);
                wasdLayout8M.setId(wasdLayout8);
                wasdLayout8M.findViewById(R.id.layout_locking).setVisibility(View.GONE);
                wasdLayout8M.findViewById(R.id.layout_bar_2).setVisibility(View.GONE);
                wasdLayout8M.findViewById(R.id.tv_2).setVisibility(View.GONE);
                wasdLayout8M.findViewById(R.id.layout_tip_2).setVisibility(View.GONE);
                ((TextView) wasdLayout8M.findViewById(R.id.tv_1)).setText(context.getString(R.string.str_lib_text_359));
                ((TextView) wasdLayout8M.findViewById(R.id.tv_2)).setText(context.getString(R.string.str_lib_text_360));
                ((TextView) wasdLayout8M.findViewById(R.id.tip_left_1)).setText(context.getString(R.string.str_lib_text_317));
                ((TextView) wasdLayout8M.findViewById(R.id.tip_right_1)).setText(context.getString(R.string.str_lib_text_318));
                ((TextView) wasdLayout8M.findViewById(R.id.tip_left_2)).setText(context.getString(R.string.str_lib_text_139));
                ((TextView) wasdLayout8M.findViewById(R.id.tip_right_2)).setText(context.getString(R.string.str_lib_text_138));
                wasdLayout8M.findViewById(R.id.unit_2).setVisibility(View.VISIBLE);
                layoutContent.addView(wasdLayout8M);
                mLayoutList.add(wasdLayout8M);
                mLayoutMap.put(wasdLayout8, wasdLayout8M);
                ((TextView) wasdLayout8M.findViewById(R.id.desc)).setText(context.getString(R.string.str_lib_text_220));
                break;
            default:
                break;
        }

        // This runs for every number, including unknown ones. resetLayout expects a map entry
        // for the number.
        resetLayout(layoutNumber);
    }

    /**
     * Puts one detail layout back to its defaults and hides it. It registers every listener on the
     * layout's controls again, replacing the previous ones, then sets bar ranges and starting
     * values by layout id. The bar listeners keep value_1 and value_2 in step with the bars, and
     * those values are what onClick reads.
     */
    private void resetLayout(final int pLayoutNum) {
        ExpandRelativeLayout mLayout = mLayoutMap.get(pLayoutNum);
        mLayout.setVisibility(View.GONE);
        final SeekBar seekBar1 = (SeekBar) mLayout.findViewById(R.id.seekbar_1);
        final TextView valueText1 = (TextView) mLayout.findViewById(R.id.value_1);
        final Button minusButton1 = (Button) mLayout.findViewById(R.id.btn_minus_1);
        final Button plusButton1 = (Button) mLayout.findViewById(R.id.btn_plus_1);
        final SeekBar seekBar2 = (SeekBar) mLayout.findViewById(R.id.seekbar_2);
        final TextView valueText2 = (TextView) mLayout.findViewById(R.id.value_2);
        final Button minusButton2 = (Button) mLayout.findViewById(R.id.btn_minus_2);
        final Button plusButton2 = (Button) mLayout.findViewById(R.id.btn_plus_2);
        final ImageView lockingImage = (ImageView) mLayout.findViewById(R.id.iv_locking);
        final ImageView checkbox1 = (ImageView) mLayout.findViewById(R.id.checkbox_1);
        final ImageView checkbox2 = (ImageView) mLayout.findViewById(R.id.checkbox_2);
        // The tags hold each checkbox's ticked state as a Boolean; setting them here means the
        // casts in the toggle methods always find one.
        checkbox1.setTag(false);
        checkbox2.setTag(false);
        checkbox1.setBackgroundResource(R.drawable.floatingsetting_checkbox_no);
        checkbox2.setBackgroundResource(R.drawable.floatingsetting_checkbox_no);
        // Clears both js_link parts, so a reset layout contributes 0 until a checkbox is ticked.
        mLayout.setValue_3(0);
        mLayout.setValue_4(0);

        // Hides checkbox 1 and tv_unique on old devices; the other checkbox stays usable.
        if (mIsOld) {
            checkbox1.setVisibility(View.GONE);
            mLayout.findViewById(R.id.tv_unique).setVisibility(View.GONE);
        }

        // The first bar's buttons step it by one and, when locked, copy its new value into the
        // second bar.
        plusButton1.setOnClickListener(v -> {
            increaseBar(seekBar1, mLayout, seekBar2, v);
        });

        minusButton1.setOnClickListener(v -> {
            decreaseBar(seekBar1, mLayout, seekBar2, v);
        });

        // Attached before the switch below sets the defaults, so those setProgress calls also
        // store value_1 and value_2 through these listeners.
        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Unit 1 shows the raw integer, e.g. 63; any other unit shows two decimals, e.g. 5
                // * 0.04 = 0.20.
                if(mLayout.getUnit_1() == 1) {
                    valueText1.setText((int)mLayout.getUnit_1()*i + "");
                }
                else {
                    valueText1.setText(new DecimalFormat("##0.00").format(i*mLayout.getUnit_1()));
                }
                mLayoutMap.get(pLayoutNum).setValue_1(i);
                // When locked, the other bar follows; its listener then sets this bar to the value
                // it already has, which raises no further callback, so the two do not loop.
                if (mLayout.getLocking()) {
                    seekBar2.setProgress(i);
                    mLayoutMap.get(pLayoutNum).setValue_2(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The Pair helpers receive the bars in swapped order, so here seekBar2 is stepped and
        // seekBar1 follows when locked.
        plusButton2.setOnClickListener(v -> {
            increaseBarPair(seekBar2, mLayout, seekBar1, v);
        });

        minusButton2.setOnClickListener(v -> {
            decreaseBarPair(seekBar2, mLayout, seekBar1, v);
        });
        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if(mLayout.getUnit_2() == 1) {
                    valueText2.setText((int)mLayout.getUnit_2()*i + "");
                }
                else {
                    valueText2.setText(new DecimalFormat("##0.00").format(i*mLayout.getUnit_2()));
                }
                mLayoutMap.get(pLayoutNum).setValue_2(i);
                if (mLayout.getLocking()) {
                    seekBar1.setProgress(i);
                    mLayoutMap.get(pLayoutNum).setValue_1(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The bars are passed swapped, so locking copies this layout's first bar into its second
        // bar.
        lockingImage.setOnClickListener(v -> {
            toggleLocking(mLayout, lockingImage, seekBar2, seekBar1, v);
        });

        checkbox1.setOnClickListener(v -> {
            toggleCheckbox1(checkbox1, pLayoutNum, v);
        });

        checkbox2.setOnClickListener(v -> {
            toggleCheckbox2(checkbox2, pLayoutNum, v);
        });

        // Ranges come from the view id set in createExpandLayout: 21 and 22 get a 0 to 126 first
        // bar starting at 63 with unit 1; 31 to 38 also get a 0 to 24 second bar starting at 5
        // with unit 0.04, shown as 0.20. Layout 11 gets no settings here.
        switch (mLayout.getId()) {
            case 21:
                seekBar1.setMax(126);
                seekBar1.setProgress(63);
                mLayout.setUnit_1(1);
                break;
            case 22:
                seekBar1.setMax(126);
                seekBar1.setProgress(63);
                mLayout.setUnit_1(1);
                break;
            case 31:
                seekBar1.setMax(126);
                seekBar1.setProgress(63);
                mLayout.setUnit_1(1);
                seekBar2.setMax(24);
                seekBar2.setProgress(5);
                mLayout.setUnit_2(0.04f);
                break;
            case 32:
                seekBar1.setMax(126);
                seekBar1.setProgress(63);
                mLayout.setUnit_1(1);
                seekBar2.setMax(24);
                seekBar2.setProgress(5);
                mLayout.setUnit_2(0.04f);
                break;
            case 33:
                seekBar1.setMax(126);
                seekBar1.setProgress(63);
                mLayout.setUnit_1(1);
                seekBar2.setMax(24);
                seekBar2.setProgress(5);
                mLayout.setUnit_2(0.04f);
                break;
            case 34:
                seekBar1.setMax(126);
                seekBar1.setProgress(63);
                mLayout.setUnit_1(1);
                seekBar2.setMax(24);
                seekBar2.setProgress(5);
                mLayout.setUnit_2(0.04f);
                break;
            case 35:
                seekBar1.setMax(126);
                seekBar1.setProgress(63);
                mLayout.setUnit_1(1);
                seekBar2.setMax(24);
                seekBar2.setProgress(5);
                mLayout.setUnit_2(0.04f);
                break;
            case 36:
                seekBar1.setMax(126);
                seekBar1.setProgress(63);
                mLayout.setUnit_1(1);
                seekBar2.setMax(24);
                seekBar2.setProgress(5);
                mLayout.setUnit_2(0.04f);
                break;
            case 37:
                seekBar1.setMax(126);
                seekBar1.setProgress(63);
                mLayout.setUnit_1(1);
                seekBar2.setMax(24);
                seekBar2.setProgress(5);
                mLayout.setUnit_2(0.04f);
                break;
            case 38:
                seekBar1.setMax(126);
                seekBar1.setProgress(63);
                mLayout.setUnit_1(1);
                seekBar2.setMax(24);
                seekBar2.setProgress(5);
                mLayout.setUnit_2(0.04f);
                break;
            default:
                break;
        }
        // Refreshes both texts once the units are set, because callbacks fired by the setProgress
        // calls above may have used the previous unit, and no callback fires for a bar already at
        // its default.
        if(mLayout.getUnit_1() == 1) {
            valueText1.setText(seekBar1.getProgress() * (int)mLayout.getUnit_1()+ "");
        }
        else {
            valueText1.setText(new DecimalFormat("##0.00").format(seekBar1.getProgress() * mLayout.getUnit_1()));
        }

        if(mLayout.getUnit_2() == 1) {
            valueText2.setText(seekBar2.getProgress() * (int)mLayout.getUnit_2()+ "");
        }
        else {
            valueText2.setText(new DecimalFormat("##0.00").format(seekBar2.getProgress() * mLayout.getUnit_2()));
        }
    }
    /**
     * Steps the given bar up by one while below its max and, when locked, copies its new value
     * into the other bar.
     */
    private static void increaseBar(SeekBar seekBar1, ExpandRelativeLayout mLayout, SeekBar seekBar2, View v) {
        if (seekBar1.getProgress() < seekBar1.getMax()) {
            seekBar1.setProgress(seekBar1.getProgress() + 1);
            if (mLayout.getLocking()) {
                seekBar2.setProgress(seekBar1.getProgress());
            }
        }
    }
    /**
     * Steps down by one while above 0, with the same copy into the other bar when locked.
     */
    private static void decreaseBar(SeekBar seekBar1, ExpandRelativeLayout mLayout, SeekBar seekBar2, View v) {
        if (seekBar1.getProgress() > 0) {
            seekBar1.setProgress(seekBar1.getProgress() - 1);
            if (mLayout.getLocking()) {
                seekBar2.setProgress(seekBar1.getProgress());
            }
        }
    }
    /**
     * Same steps as increaseBar; resetLayout calls it with the bars swapped so the second bar
     * leads.
     */
    private static void increaseBarPair(SeekBar seekBar1, ExpandRelativeLayout mLayout, SeekBar seekBar2, View v) {
        if (seekBar1.getProgress() < seekBar1.getMax()) {
            seekBar1.setProgress(seekBar1.getProgress() + 1);
            if (mLayout.getLocking()) {
                seekBar2.setProgress(seekBar1.getProgress());
            }
        }
    }
    private static void decreaseBarPair(SeekBar seekBar1, ExpandRelativeLayout mLayout, SeekBar seekBar2, View v) {
        if (seekBar1.getProgress() > 0) {
            seekBar1.setProgress(seekBar1.getProgress() - 1);
            if (mLayout.getLocking()) {
                seekBar2.setProgress(seekBar1.getProgress());
            }
        }
    }
    /**
     * Unlocking only changes the icon and the flag. Locking first sets seekBar1 to seekBar2's
     * progress so both bars agree from then on; with resetLayout's argument order, the second bar
     * takes the first bar's value.
     */
    private static void toggleLocking(ExpandRelativeLayout mLayout, ImageView imageView, SeekBar seekBar1, SeekBar seekBar2, View v) {
        if (mLayout.getLocking()) {
            imageView.setBackgroundResource(R.drawable.floatingsetting_notlocking);
            mLayout.setLocking(false);
        } else {
            seekBar1.setProgress(seekBar2.getProgress());
            imageView.setBackgroundResource(R.drawable.floatingsetting_locking);
            mLayout.setLocking(true);
        }
    }
    /**
     * Toggles js_link part value_3 between 0 and 4, with the icon and tag following.
     */
    private void toggleCheckbox1(ImageView checkbox, int pLayoutNum, View v) {
        if ((boolean) checkbox.getTag()) {
            mLayoutMap.get(pLayoutNum).setValue_3(0);
            checkbox.setTag(false);
            checkbox.setBackgroundResource(R.drawable.floatingsetting_checkbox_no);
        } else {
            mLayoutMap.get(pLayoutNum).setValue_3(4);
            checkbox.setTag(true);
            checkbox.setBackgroundResource(R.drawable.floatingsetting_checkbox_yes);
        }
    }
    /**
     * Toggles value_4 between 0 and 2; because 4 and 2 do not overlap, their sum on OK tells every
     * combination apart: 0, 2, 4 or 6.
     */
    private void toggleCheckbox2(ImageView checkbox, int pLayoutNum, View v) {
        if ((boolean) checkbox.getTag()) {
            mLayoutMap.get(pLayoutNum).setValue_4(0);
            checkbox.setTag(false);
            checkbox.setBackgroundResource(R.drawable.floatingsetting_checkbox_no);
        } else {
            mLayoutMap.get(pLayoutNum).setValue_4(2);
            checkbox.setTag(true);
            checkbox.setBackgroundResource(R.drawable.floatingsetting_checkbox_yes);
        }
    }
    /**
     * Hides the previous layout, creates this number's layout on first use, shows it and remembers
     * it as last.
     */
    private void showLayout(final int layoutNumber) {
        if (last != null) {
            last.setVisibility(View.GONE);
        }
        if (mLayoutMap.get(layoutNumber) == null) {
            createExpandLayout(layoutNumber);
        }
        mLayoutMap.get(layoutNumber).setVisibility(View.VISIBLE);
        last = mLayoutMap.get(layoutNumber);
    }



    @Override
    public void onClick(View v) {
        // Cancel hides the panel and sends 111 with no payload; the window stays attached until
        // release.
        if (v == cancelText) {
            hide();
            mHandler.sendEmptyMessage(111);
        } else if (v == okText) {
            // OK builds a new mask from the current selection rather than editing the one given to
            // showMask.
            Message msg = new Message();
            CFGSubPropertyMacro mask = new CFGSubPropertyMacro();
            // The variant's layout is read from mLayoutMap; showLayout created it when that
            // variant was selected. Category 0 carries only the timing values.
            switch (firstLevel) {
                case 0:
                    mask.type = 1;
                    break;
                case 1:
                    switch (secondLevel) {
                        case 0:
                            mask.type = 5;
                            mask.radius = mLayoutMap.get(sLayout1).getValue_1();
                            // The two checkbox parts add up to js_link, e.g. both ticked gives 4 +
                            // 2 = 6.
                            mask.js_link = mLayoutMap.get(sLayout1).getValue_3() + mLayoutMap.get(sLayout1).getValue_4();
                            break;
                        case 1:
                            mask.type = 6;
                            mask.radius = mLayoutMap.get(sLayout2).getValue_1();
                            mask.js_link = mLayoutMap.get(sLayout2).getValue_3() + mLayoutMap.get(sLayout2).getValue_4();
                            break;
                    }
                    break;
                case 2:
                    // Angle by variant position: 0, 180, 270, 90, 315, 45, 225, 135, the inverse
                    // of the mapping in showMask; range is the layout's first bar.
                    switch (secondLevel) {
                        case 0:
                            mask.type = 2;
                            mask.range = mLayoutMap.get(wasdLayout1).getValue_1();
                            mask.angle = 0;
                            break;
                        case 1:
                            mask.type = 2;
                            mask.range = mLayoutMap.get(wasdLayout2).getValue_1();
                            mask.angle = 180;
                            break;
                        case 2:
                            mask.type = 2;
                            mask.range = mLayoutMap.get(wasdLayout3).getValue_1();
                            mask.angle = 270;
                            break;
                        case 3:
                            mask.type = 2;
                            mask.range = mLayoutMap.get(wasdLayout4).getValue_1();
                            mask.angle = 90;
                            break;
                        case 4:
                            mask.type = 2;
                            mask.range = mLayoutMap.get(wasdLayout5).getValue_1();
                            mask.angle = 315;
                            break;
                        case 5:
                            mask.type = 2;
                            mask.range = mLayoutMap.get(wasdLayout6).getValue_1();
                            mask.angle = 45;
                            break;
                        case 6:
                            mask.type = 2;
                            mask.range = mLayoutMap.get(wasdLayout7).getValue_1();
                            mask.angle = 225;
                            break;
                        case 7:
                            mask.type = 2;
                            mask.range = mLayoutMap.get(wasdLayout8).getValue_1();
                            mask.angle = 135;
                            break;
                    }
            }

            // Timing comes from the panel-wide bars for every type; the second bar in an angle
            // layout is not read here.
            mask.wait_time = seekBarProgress1;
            mask.duration = seekBarProgress2;

            // Hides before sending, so the panel is out of sight when the handler gets the mask;
            // what 101 marks a confirmed mask.
            hide();
            msg.what = 101;
            msg.obj = mask;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * show and hide only change visibility, and after release has cleared rootLayout they do
     * nothing.
     */
    public void show() {
        if (rootLayout != null) {
            rootLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (rootLayout != null) {
            rootLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the window and drops both references; the null check makes later calls do nothing.
     */
    public void release() {
        if (rootLayout != null) {
            rootLayout.setVisibility(View.GONE);
            wManager.removeView(rootLayout);
            wManager = null;
            rootLayout = null;
        }
    }


}
