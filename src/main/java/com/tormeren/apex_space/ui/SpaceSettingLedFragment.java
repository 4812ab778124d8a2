/*
 * Lets the user pick one of four LED effect types for a connected gamepad, with colours,
 * brightness and (for one type) duration, and sends them as 20-byte packets through a provider
 * found by ARouter. On creation it fills the type rows and descriptions, wires the listeners and
 * sends a handshake. Replies arrive as EventBus events in onDataReceived, which chains further
 * state requests and posts each state package to messageHandler, so handleStatePackage updates
 * fields and views on the main thread. Preview and apply both build one packet in sendLedData from
 * led_mode and that mode's colour and brightness fields. The 4-byte acknowledgement matching the
 * packet's serial then shows a toast and closes the page, or opens a confirm dialog.
 */
package com.tormeren.apex_space.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.tormeren.DeviceHelper;
import com.tormeren.apex_space.adapter.SpaceSettingLedColorAdapter;
import com.tormeren.apex_space.adapter.SpaceSettingLedTypeAdapter;
import com.tormeren.apex_space.bean.LedTypeBean;
import com.tormeren.apex_space.util.LedSettingHelper;
import com.tormeren.apex_space.view.DeviceSettingLedView;
import com.tormeren.base.common.BaseFragment;
import com.tormeren.base.common.ToastUtils;
import com.tormeren.baseProvider.DeviceBaseProvider;
import com.tormeren.data.event.BaseDeviceEvent;
import com.tormeren.data.event.BluetoothConnectStateEvent;
import com.tormeren.data.event.BluetoothDeviceOperateEvent;
import com.tormeren.device_manager.R;
import com.tormeren.keymap.DeviceSettings;
import com.tormeren.keymap.DriverFileUtils;
import com.tormeren.keymap.VersionUtils;
import com.umeng.analytics.MobclickAgent;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设置灯灯效
 */
public class SpaceSettingLedFragment extends BaseFragment {
    private ImageView iv_help;//帮助
    private DeviceSettingLedView sslv_view_layout_type;//灯灯效（触发类型）
    private DeviceSettingLedView sslv_view_layout_color;//灯灯效（颜色）
    private DeviceSettingLedView sslv_view_layout_color_1;//灯灯效（颜色1）
    private DeviceSettingLedView sslv_view_layout_color_2;//灯灯效（颜色2）
    private AutoLinearLayout al_layout_color_random;//随机颜色
    private AutoLinearLayout al_layout_time;//持续时间
    private AutoLinearLayout al_layout_light;//灯亮度
    /**
     * Its background drawable shows the random-colour state kept in isSwitch; switchRandom swaps
     * it on every click.
     */
    private ImageView iv_switch_random;
    private TextView tv_preview;// 预览
    private TextView tv_apply;// 应用
    private TextView type_desc;// 类型描述

    /**
     * Progress p maps to normal_time = p + 14, so progress 0 sends 14 and the default duration
     * 0x46 (70) sits at progress 56.
     */
    private SeekBar sb_seek_bar_time;
    /**
     * One bar serves every mode; its listener writes the value into the brightness field that
     * belongs to the current led_mode.
     */
    private SeekBar seek_bar_light;
    private TextView tv_value_light;

    /**
     * Stays null until the type popup is first opened, which is why markSelectedType checks it
     * before notifying.
     */
    private SpaceSettingLedTypeAdapter settingLedTypeAdapter;
    /**
     * Four type names in a fixed order; the index of a name is the position passed to
     * updateLedView, markSelectedType and confirmLed.
     */
    private List<String> settingLedTypeDatas = new ArrayList<>();
    /**
     * Filled in the same order as settingLedTypeDatas, so the description of a type is read at the
     * same index.
     */
    private List<String> settingLedTypeDescDatas = new ArrayList<>();

    /**
     * Name of the type last picked in the popup; it is also shown as the type row's state text.
     */
    private String selectType;

    /**
     * Starts from LedTypeBean().getList(), and initUI appends one item per type name; each item's
     * selected flag drives the popup list.
     */
    private List<LedTypeBean.Item> typeBeans;
    /**
     * Eight swatch drawables shown in the colour popup; the last swatch opens the custom colour
     * activity instead of picking a colour.
     */
    private int[] setting_led_icon = {R.drawable.apex_bg_led_1
            , R.drawable.apex_bg_led_2
            , R.drawable.apex_bg_led_3
            , R.drawable.apex_bg_led_4
            , R.drawable.apex_bg_led_5
            , R.drawable.apex_bg_led_6
            , R.drawable.apex_bg_led_7
            , R.drawable.apex_bg_led_8};
    /**
     * Seven colours aligned by index with the first seven swatches; colorPopupWindow reads entry
     * position for positions 0 to 6, while position 7 goes to the custom picker.
     */
    private int[] setting_led_colors
            = {R.color.pro_led_1
            , R.color.pro_led_2
            , R.color.pro_led_3
            , R.color.pro_led_4
            , R.color.pro_led_5
            , R.color.pro_led_6
            , R.color.pro_led_7};
    /**
     * The swatch ids boxed into a list, because the colour adapter takes its data through addData.
     */
    private ArrayList<Integer> setting_led_datas = new ArrayList<>();
    /**
     * True while random colours are on; for type 0 it chooses LED_MOD_VIEW instead of
     * LED_MOD_NORMAL.
     */
    private boolean isSwitch = false;

    /**
     * onActivityResult treats a reply with this code as a result 0 (restore settings, then close)
     * or 1 (close without restoring).
     */
    private static final int REQUEST_CODE_LED = 200;

    /**
     * Written into byte 0 of the packet built by sendLedData; apply sends 0x20.
     */
    protected static final int HID_TYPE_SET_LED = 0x20;//对应的hid命令
    /**
     * Byte 0 of the packet when the user previews instead of applying.
     */
    protected static final int HID_TYPE_PREVIEW =0x21;//对应的hid命令

    // 当前操作：应用 / 预览
    private static final int CMD_TYPE_SET_LED = 20;
    /**
     * commandType holds one of these two values so that messageHandler can tell which button the
     * acknowledgement answers.
     */
    private static final int CMD_TYPE_PREVIEW = 21;

    /**
     * Mode numbers, written into byte 1 of every LED packet and compared with byte 4 of each state
     * package the device returns.
     */
    private static final int LED_MOD_WARNING = 0x00;
    private static final int LED_MOD_NORMAL = 0x01;
    private static final int LED_MOD_VIEW = 0x02;
    private static final int LED_MOD_KILL = 0x03;
    private static final int LED_MOD_RUN = 0x04;

    /**
     * Values of colorTarget, which decide which colour array a swatch click or the colour activity
     * result writes; only their being distinct matters to the switches that read them.
     */
    private static final int LED_BIAS_WARNING = 400;
    private static final int LED_BIAS_VIEW = 1;
    private static final int LED_BIAS_KILL = 200;
    private static final int LED_BIAS_RUN = 2;

    //当前灯效
    private int led_mode = 1;

    /**
     * Passed to the custom colour activity under "color" and replaced by the array it returns, so
     * the picker opens on the last custom colour.
     */
    private float[] colorMatrix = {0, 0, 0};//背景颜色矩阵

    /**
     * RGB channels 0..255 for the warning colour; sendLedCommand also sends this array as the
     * first colour in LED_MOD_RUN.
     */
    private int[] alert_color = {0xFF, 0x00, 0x00};
    /**
     * Colour for the kill effect, the only mode that also sends a duration.
     */
    private int[] knock_color = {0xFF, 0x00, 0x00};
    /**
     * First colour of type 0, set through the colour 1 row (LED_BIAS_VIEW) and sent first in
     * LED_MOD_NORMAL and LED_MOD_VIEW.
     */
    private int[] brown_color = {0xFF, 0x00, 0x00};
    /**
     * Second colour of type 0, set through the colour 2 row (LED_BIAS_RUN) and sent in bytes 8..10
     * for LED_MOD_NORMAL and LED_MOD_VIEW.
     */
    private int[] walk_color = {0xFF, 0x00, 0x00};


    /**
     * Duration byte; only LED_MOD_KILL sends it, while the other modes send a fixed 0x46.
     */
    private int normal_time = 14;
    /**
     * Brightness per mode, sent in byte 3; LED_MOD_NORMAL and LED_MOD_VIEW share light_view.
     */
    private int light_alert = 100;
    private int light_kill = 100;
    private int light_view = 100;
    private int light_walk = 100;


    /**
     * The packet last built by sendLedData, kept so a resend reply in onDataReceived can schedule
     * the same bytes again.
     */
    private byte[] ledCommand = null;
    /**
     * Assigned when a colour row is opened and read only when a swatch is clicked or the colour
     * activity returns, so setting it after colorPopupWindow still arrives in time.
     */
    private int colorTarget;

    public static SpaceSettingLedFragment newInstance() {
        return new SpaceSettingLedFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.space_layout_fragment_setting_led;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initTitleBar(view);

        initUI();
    }
    /**
     * Finds the views, fills the type and description lists in matching order, then wires the
     * listeners before the handshake goes out.
     */
    private void initUI() {
        setupToolbar(toolbar);
        titleView.setText(R.string.space_setting_led_title);


        iv_help = findView(R.id.iv_help);
        sslv_view_layout_type = findView(R.id.sslv_view_layout_type);
        sslv_view_layout_color = findView(R.id.sslv_view_layout_color);
        sslv_view_layout_color_1 = findView(R.id.sslv_view_layout_color_1);
        sslv_view_layout_color_2 = findView(R.id.sslv_view_layout_color_2);

        al_layout_color_random = findView(R.id.al_layout_color_random);
        al_layout_time = findView(R.id.al_layout_time);
        al_layout_light = findView(R.id.al_layout_light);

        type_desc = findView(R.id.type_desc);

        iv_switch_random = findView(R.id.iv_switch_random);
        tv_preview = findView(R.id.tv_preview);
        tv_apply = findView(R.id.tv_apply);

        sb_seek_bar_time = findView(R.id.sb_seek_bar_time);
        seek_bar_light = findView(R.id.seek_bar_light);

        tv_value_light = findView(R.id.tv_value_light);


        // The order of these four adds fixes the positions used by every type switch below.
        settingLedTypeDatas.add(context.getResources().getString(R.string.space_setting_led_name_desc_hide));
        settingLedTypeDatas.add(context.getResources().getString(R.string.space_setting_led_name_desc_kill));
        settingLedTypeDatas.add(context.getResources().getString(R.string.space_setting_led_name_desc_swim));
        settingLedTypeDatas.add(context.getResources().getString(R.string.space_setting_led_name_desc_warn));


        typeBeans = new LedTypeBean().getList();

        // Type rows are indexed 0 _desc_hide, 1 _kill, 2 _swim, 3 _warn. updateLedView, confirmLed
        // and markSelectedType all rely on this order, and row 0 starts selected.
        for (int i = 0; i < settingLedTypeDatas.size(); i++) {
            LedTypeBean.Item bean = new LedTypeBean.Item();
            if (i==0){
                bean.setSelected(true);
            }else{
                bean.setSelected(false);
            }
            bean.setName(settingLedTypeDatas.get(i));
            typeBeans.add(bean);
        }

        settingLedTypeDescDatas.add(context.getResources().getString(R.string.space_setting_led_desc_1));
        settingLedTypeDescDatas.add(context.getResources().getString(R.string.space_setting_led_desc_2));
        settingLedTypeDescDatas.add(context.getResources().getString(R.string.space_setting_led_desc_3));
        settingLedTypeDescDatas.add(context.getResources().getString(R.string.space_setting_led_desc_4));


        // Copies the eight swatch ids; the colour popup's last position equals this list's size
        // minus one.
        for (int i = 0; i < setting_led_icon.length; i++) {
            setting_led_datas.add(setting_led_icon[i]);
        }

        // initListener ends with updateLedView(0), which reads settingLedTypeDescDatas, so the
        // descriptions must be filled first.
        initListener();

        // Sent after the views and listeners exist, because the replies drive handleStatePackage,
        // which writes into these views.
        sendHandshake();

        LedSettingHelper.init(context);
    }

    /**
     * Shown when an apply is acknowledged while LedSettingHelper.ledSaved is false; both buttons
     * close the page, and only cancel restores through LedSettingHelper first.
     */
    private void showConfirmDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View inflate = LayoutInflater.from(context).inflate(R.layout.space_layout_mydialog_gamepad_led, null);
        TextView tv_cancel = inflate.findViewById(R.id.tv_cancel);//取消
        TextView tv_confirm = inflate.findViewById(R.id.tv_confirm);//确认
        final Dialog dialog = builder.create();
        // The layout is set on the window after show(), once the dialog window exists, so it
        // replaces the dialog's default content.
        dialog.show();
        dialog.getWindow().setContentView(inflate);
        tv_cancel.setOnClickListener(view -> onDialogCancelClick(dialog, view));
        tv_confirm.setOnClickListener(view -> onDialogConfirmClick(dialog, view));
    }

    /**
     * 取消
     */
    private void onDialogCancelClick(Dialog dialog, View v) {
        // Restores the saved LED settings before the dialog closes and the page finishes.
        LedSettingHelper.restore(context);
        if (dialog != null) {
            dialog.dismiss();
        }
        finishPage();
    }


    /**
     * 确定
     */
    private void onDialogConfirmClick(Dialog dialog, View v) {
        // Closes without restoring, so the settings just applied stay in effect.
        if (dialog != null) {
            dialog.dismiss();
        }
        finishPage();
    }

    /**
     * Routes to the "/web/main" page with the help address and a localized title as extras.
     */
    private void openHelpPage(View v) {
        ARouter.getInstance().build("/web/main")
                .withString("web_url", "http://help.example/read.php?id=686&hideTop=1")
                .withString("web_title", getString(R.string.space_setting_led_help_title))
                .navigation();
    }

    private void initListener(){
        // The help, random switch, preview and apply controls each forward their click to a
        // private method.
        iv_help.setOnClickListener(v -> openHelpPage(v));
        iv_switch_random.setOnClickListener(v -> switchRandom(v));
        tv_preview.setOnClickListener(v -> onPreviewClick(v));
        tv_apply.setOnClickListener(v -> onApplyClick(v));
        // The type row and the three colour rows are set up with differing setup arguments before
        // their listeners are attached.
        sslv_view_layout_type.setup(1,0);
        sslv_view_layout_color.setup(0,1);
        sslv_view_layout_color_1.setup(0,2);
        sslv_view_layout_color_2.setup(0,3);
        sslv_view_layout_type.setOperateListener(new DeviceSettingLedView.OnOperateListener() {
            @Override
            public void onOperate() {
                typePopupWindow();
            }

            @Override
            public void onCancel() {

            }
        });
        // This single colour row is visible only for the kill and warning types (see
        // updateLedView), so only those two modes choose a target here.
        sslv_view_layout_color.setOperateListener(new DeviceSettingLedView.OnOperateListener() {
            @Override
            public void onOperate() {
                colorPopupWindow(sslv_view_layout_color);
                switch (led_mode) {
                    case LED_MOD_WARNING:
                        colorTarget = LED_BIAS_WARNING;
                        break;
                    case LED_MOD_KILL:
                        colorTarget = LED_BIAS_KILL;
                        break;
                }
            }

            @Override
            public void onCancel() {

            }
        });
        // Colour 1 edits brown_color through LED_BIAS_VIEW.
        sslv_view_layout_color_1.setOperateListener(new DeviceSettingLedView.OnOperateListener() {
            @Override
            public void onOperate() {
                colorTarget = LED_BIAS_VIEW;
                colorPopupWindow(sslv_view_layout_color_1);
            }

            @Override
            public void onCancel() {

            }
        });
        // Colour 2 edits walk_color through LED_BIAS_RUN.
        sslv_view_layout_color_2.setOperateListener(new DeviceSettingLedView.OnOperateListener() {
            @Override
            public void onOperate() {
                colorTarget = LED_BIAS_RUN;
                colorPopupWindow(sslv_view_layout_color_2);
            }

            @Override
            public void onCancel() {

            }
        });
        // 持续时间
        sb_seek_bar_time.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Example: progress 0 gives 14, and progress 56 gives 70 (0x46), the value
                // confirmLed resets to.
                normal_time = i + 14;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // 灯亮度
        seek_bar_light.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // NORMAL and VIEW both store into light_view, because they are the two colour
                // modes of type 0 and send the same brightness field.
                switch (led_mode){
                    case LED_MOD_WARNING:
                        light_alert = progress;
                        break;
                    case LED_MOD_NORMAL:
                        light_view = progress;
                        break;
                    case LED_MOD_VIEW:
                        light_view = progress;
                        break;
                    case LED_MOD_KILL:
                        light_kill = progress;
                        break;
                    case LED_MOD_RUN:
                        light_walk = progress;
                        break;
                }
                // The label shows the raw progress, the same number later sent in byte 3.
                tv_value_light.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Shows the rows for type 0, which matches the row marked selected above and the starting
        // led_mode of LED_MOD_NORMAL.
        updateLedView(0);
    }

    /**
     * 随机颜色
     * @param view
     */
    private void switchRandom(View view) {
        // The test reads isSwitch before it is flipped at the end. Turning random on covers both
        // colour rows and selects LED_MOD_VIEW; turning it off uncovers them and selects
        // LED_MOD_NORMAL.
        if (isSwitch) {
            led_mode = LED_MOD_NORMAL;
            iv_switch_random.setBackgroundResource(R.drawable.apex_switch_off);
            sslv_view_layout_color_1.setCoverView(false);
            sslv_view_layout_color_2.setCoverView(false);
        } else {
            //随机色
            led_mode = LED_MOD_VIEW;
            iv_switch_random.setBackgroundResource(R.drawable.apex_switch_on);
            //不可点击
            sslv_view_layout_color_1.setCoverView(true);
            sslv_view_layout_color_2.setCoverView(true);
        }

        // handleStatePackage reaches this through performClick when the device reports
        // LED_MOD_VIEW.
        isSwitch = !isSwitch;

    }
    /**
     * 预览
     *
     * @param v
     */
    private void onPreviewClick(View v) {
        // commandType must be set before the send, since messageHandler reads it when the
        // acknowledgement arrives.
        commandType = CMD_TYPE_PREVIEW;
        sendLedCommand(HID_TYPE_PREVIEW);
    }
    /**
     * 应用
     *
     * @param v
     */
    private void onApplyClick(View v) {
        // Apply also records an analytics event inside sendLedCommand, which preview does not.
        commandType = CMD_TYPE_SET_LED;
        sendLedCommand(HID_TYPE_SET_LED);
    }

    /**
     * 请求读取手柄当前灯效状态
     */
    private void sendHandshake() {
        // The request for slot 0xFF starts the state read. Setting readingState lets onDataReceived
        // accept the replies. LedSettingHelper.sequence is post-incremented for every request.
        sendProtocolSerial(0xFF, LedSettingHelper.sequence++);
        readingState = true;
    }

    /**
     * 字节校验，求和
     */
    private void checkSum() {
        // Adds bytes 0..18 as unsigned values and stores the low 8 bits in byte 19. Example: 0x20,
        // 0x01, 0x46, 0x64, 0x02, 0xFF and zeros sum to 460, so byte 19 becomes 0xCC. ledCommand
        // must be filled before this is called.
        int sum = 0;
        for (int i = 0; i < 19; i++) {
            sum += ledCommand[i] & 0xFF;
        }
        sum = sum & 0xFF;
        ledCommand[19] = (byte) sum;


    }
    /**
     * Serial of LED packets. sendLedData writes its low 8 bits into byte 18 and then increments
     * it, so rev - 1 always names the last packet; after 256 sends rev is 256 and both byte 18 and
     * (rev-1)&0xFF read 255.
     */
    private int rev = 0x0000;
    /**
     * 发送LED 指令
     * @param hidCode
     */
    private void sendLedCommand(int hidCode) {
        // Three guards each show a toast and return without sending: no connection, an x86
        // connection, or a device type other than 3.
        if (!mConnect) {
            ToastUtils.show(getString(R.string.you_disconnect_macro));
            return;
        }
        if (DriverFileUtils.isX86Connected()){
            ToastUtils.show(getString(R.string.x86_connect_warn));
            return;
        }
        if (DeviceHelper.getDeviceType(DeviceSettings.getInstance().getDeviceName())!=3){
            ToastUtils.show(getString(R.string.space_just_sup_apex));
            return;
        }
        // The analytics event is recorded for apply only, before the packet is sent.
        if (commandType == CMD_TYPE_SET_LED) {
            // Stays empty when led_mode matches none of the five modes.
            String led_mode_str = "";
            switch (led_mode) {
                case LED_MOD_WARNING:
                    led_mode_str = context.getResources().getString(R.string.space_setting_led_name_style_warn);
                    break;
                case LED_MOD_NORMAL:
                    led_mode_str = context.getResources().getString(R.string.space_setting_led_name_style_swim_self_color);
                    break;
                case LED_MOD_VIEW:
                    led_mode_str = context.getResources().getString(R.string.space_setting_led_name_style_swim_random_color);
                    break;
                case LED_MOD_KILL:
                    led_mode_str = context.getResources().getString(R.string.space_setting_led_name_style_kill);
                    break;
                case LED_MOD_RUN:
                    led_mode_str = context.getResources().getString(R.string.space_setting_led_name_style_swim);
                    break;
            }
            HashMap<String, String> map = new HashMap<>();
            map.put("factory", Build.MANUFACTURER);
            map.put("model", Build.MODEL);
            map.put("driver", VersionUtils.getDriverName(mPid));
            // If the package lookup fails, the stack trace is printed and the event goes out
            // without a "version" entry.
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                map.put("version", packageInfo.versionName);
            }catch (Exception e){
                e.printStackTrace();
            }
            map.put("led_mode", led_mode_str);
            // Channel values are joined in decimal with no separator, so {255,0,0} gives "25500".
            // The first colour is the one sent for the mode; the second colour is added only in
            // LED_MOD_NORMAL.
            int[] first_color = led_mode == LED_MOD_WARNING ? alert_color : led_mode == LED_MOD_KILL ? knock_color : brown_color;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < first_color.length; i++) {
                sb.append(String.valueOf(first_color[i]));
            }
            if (led_mode == LED_MOD_NORMAL) {
                for (int i = 0; i < walk_color.length; i++) {
                    sb.append(String.valueOf(walk_color[i]));
                }
            }
            map.put("RGB_Color", sb.toString());
            // Sends the collected fields as the "Apex_Apply_Led" analytics event.
            MobclickAgent.onEvent(context, "Apex_Apply_Led", map);
        }

        // Clearing readingState makes onDataReceived ignore any handshake state package still
        // arriving, so it is not posted to handleStatePackage while a user command is in flight.
        readingState = false;

        //灯灯效模式
        switch (led_mode) {
            case LED_MOD_WARNING:
                // Warning sends the fixed duration 0x46, its own brightness and colour, and a
                // zeroed second colour.
                sendLedData(hidCode, led_mode, 0x46, light_alert, alert_color, new int[3]);
                break;
            case LED_MOD_NORMAL:
            case LED_MOD_VIEW:
                // NORMAL and VIEW build the same packet apart from the mode byte, both sending
                // brown_color and walk_color.
                sendLedData(hidCode, led_mode, 0x46, light_view, brown_color, walk_color);
                break;
            case LED_MOD_KILL:
                // Kill is the only mode that sends the duration from the time bar.
                sendLedData(hidCode, led_mode, normal_time, light_kill, knock_color, new int[3]);
                break;
            case LED_MOD_RUN:
                // Run sends light_walk with alert_color as its colour.
                sendLedData(hidCode, led_mode, 0x46, light_walk, alert_color, new int[3]);
                break;
            // Any other led_mode builds no packet, so nothing is sent.
            default:
                break;
        }
    }

    /**
     * 组装并发送灯效数据包
     */
    private void sendLedData(int hidCode, int mode, int time, int light, int[] firstColor, int[] secondColor) {
        // A fresh array on every call. Bytes: 0 HID code, 1 mode, 2 duration, 3 brightness, 4 the
        // constant 0x02, 5..7 first colour, 8..10 second colour, 11..17 zero, 18 serial, 19
        // checksum. The casts keep the low 8 bits, so 255 is stored as the byte 0xFF.
        ledCommand = new byte[20];
        ledCommand[0] = (byte) hidCode;
        ledCommand[1] = (byte) mode;
        //灯特效时间
        ledCommand[2] = (byte) time;
        //灯亮度
        ledCommand[3] = (byte) light;
        ledCommand[4] = 0x02;
        ledCommand[5] = (byte) firstColor[0];
        ledCommand[6] = (byte) firstColor[1];
        ledCommand[7] = (byte) firstColor[2];
        ledCommand[8] = (byte) secondColor[0];
        ledCommand[9] = (byte) secondColor[1];
        ledCommand[10] = (byte) secondColor[2];
        ledCommand[11] = 0x00;
        ledCommand[12] = 0x00;
        ledCommand[13] = 0x00;
        ledCommand[14] = 0x00;
        ledCommand[15] = 0x00;
        ledCommand[16] = 0x00;
        ledCommand[17] = 0x00;
        // Post-increment puts the current serial in the packet; onDataReceived then matches
        // acknowledgements against rev - 1.
        ledCommand[18] = (byte) (rev++);

        // Must come after byte 18 is set, since the checksum covers bytes 0..18.
        checkSum();

        // The packet is handed to sendHandler and sent later, not inside this call.
        schedule(ledCommand);
    }

    /**
     * 设置类型界面
     */
    private void typePopupWindow() {
        //利用layoutInflater获得View
        View popview = LayoutInflater.from(context).inflate(R.layout.pop_window_setting_led_list, null);
        // Scales the inflated layout before the popup takes its measured size.
        AutoUtils.auto(popview);
        final PopupWindow window = new PopupWindow(popview,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        //设置popupwindow里的按钮的事件
        RecyclerView rv_game_type = popview.findViewById(R.id.rv_game_type);
        // A one-column list of the four types, using the same popup layout as the colour grid.
        rv_game_type.setLayoutManager(new LinearLayoutManager(getContext()));
        // A new adapter is created for each popup. Keeping it in the field lets markSelectedType
        // refresh the list on screen.
        settingLedTypeAdapter = new SpaceSettingLedTypeAdapter();
        rv_game_type.setAdapter(settingLedTypeAdapter);
        settingLedTypeAdapter.addData(typeBeans);
        // The order matters: confirmLed assigns led_mode before it moves the light bar, so that if
        // the bar listener fires it stores into the new mode's brightness field.
        settingLedTypeAdapter.setOnItemClickListener((adapter, view, position) -> {
            selectType = settingLedTypeDatas.get(position);
            sslv_view_layout_type.setStateText(selectType);
            //更新状态
            markSelectedType(position);
            //更新UI
            updateLedView(position);
            //更换参数
            confirmLed(position);
            window.dismiss();
        });
        // Returns the type row to its closed look whenever the popup goes away, whether by a pick
        // or otherwise.
        window.setOnDismissListener(() -> onTypePopupDismiss());
        window.setFocusable(true);
        window.setTouchable(true);
        //showAsDropDown会把里面的视图作为参照物（参照物不能是PopupWindow内的view）来显示的
        window.showAsDropDown(sslv_view_layout_type, 0, 0);
    }

    private void onTypePopupDismiss(){
        sslv_view_layout_type.resetState();
        sslv_view_layout_type.refresh();
    }

    /**
     * 确定灯效模式
     * @param position
     */
    private void confirmLed(int position) {
        normal_time = 0x46;
        sb_seek_bar_time.setProgress(0x46 - 14);
        switch (position) {
            case 0:
                // Random (VIEW) while the random switch is on, own colours otherwise.
                led_mode = isSwitch ? LED_MOD_VIEW : LED_MOD_NORMAL;
                // led_mode is already assigned, so if the listener fires, light_view receives this
                // same value back.
                seek_bar_light.setProgress(light_view);

                if (isSwitch) {
                    //不可点击
                    sslv_view_layout_color_1.setCoverView(true);
                    sslv_view_layout_color_2.setCoverView(true);
                } else {
                    //可以点击
                    sslv_view_layout_color_1.setCoverView(false);
                    sslv_view_layout_color_2.setCoverView(false);
                }
                break;
            case 1:
                led_mode = LED_MOD_KILL;
                seek_bar_light.setProgress(light_kill);
                // Repaints the single colour row, which kill and warning share, with the stored
                // kill colour.
                sslv_view_layout_color.setImageIconBackgroundColor(Color.rgb(knock_color[0],knock_color[1],knock_color[2]));
                break;
            case 2:
                // Run has no colour rows, so only its brightness is restored.
                led_mode = LED_MOD_RUN;
                seek_bar_light.setProgress(light_walk);
                break;
            case 3:
                led_mode = LED_MOD_WARNING;
                seek_bar_light.setProgress(light_alert);
                // Warning paints the same row with its own stored colour.
                sslv_view_layout_color.setImageIconBackgroundColor(Color.rgb(alert_color[0],alert_color[1],alert_color[2]));
                break;
        }
    }

    /**
     * Shows the description and rows for a type position. Position must be 0..3, since a larger
     * one throws from the description list. Type 0 shows both colour rows, the random switch and
     * brightness; type 1 shows one colour, duration and brightness; type 2 shows brightness only;
     * type 3 shows one colour and brightness.
     */
    private void updateLedView(int position) {
        //选择对应选项
        type_desc.setText(settingLedTypeDescDatas.get(position));
        switch (position){
            case 0:
                sslv_view_layout_color.setVisibility(View.GONE);
                sslv_view_layout_color_1.setVisibility(View.VISIBLE);
                sslv_view_layout_color_2.setVisibility(View.VISIBLE);
                al_layout_color_random.setVisibility(View.VISIBLE);
                al_layout_time.setVisibility(View.GONE);
                al_layout_light.setVisibility(View.VISIBLE);
                break;
            case 1:
                sslv_view_layout_color.setVisibility(View.VISIBLE);
                sslv_view_layout_color_1.setVisibility(View.GONE);
                sslv_view_layout_color_2.setVisibility(View.GONE);
                al_layout_color_random.setVisibility(View.GONE);
                al_layout_time.setVisibility(View.VISIBLE);
                al_layout_light.setVisibility(View.VISIBLE);
                break;
            case 2:
                sslv_view_layout_color.setVisibility(View.GONE);
                sslv_view_layout_color_1.setVisibility(View.GONE);
                sslv_view_layout_color_2.setVisibility(View.GONE);
                al_layout_color_random.setVisibility(View.GONE);
                al_layout_time.setVisibility(View.GONE);
                al_layout_light.setVisibility(View.VISIBLE);

                break;
            case 3:
                sslv_view_layout_color.setVisibility(View.VISIBLE);
                sslv_view_layout_color_1.setVisibility(View.GONE);
                sslv_view_layout_color_2.setVisibility(View.GONE);
                al_layout_color_random.setVisibility(View.GONE);
                al_layout_time.setVisibility(View.GONE);
                al_layout_light.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Leaves exactly one item selected, then refreshes the popup list if one has been shown.
     */
    private void markSelectedType(int position) {
        //选择对应灯类型
        for (int i = 0; i < typeBeans.size(); i++) {
            if (i == position) {
                typeBeans.get(i).setSelected(true);
            } else {
                typeBeans.get(i).setSelected(false);
            }
        }
        if (settingLedTypeAdapter != null) {
            settingLedTypeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 颜色面板
     */
    private void colorPopupWindow(DeviceSettingLedView img) {
        //利用layoutInflater获得View
        View popview = LayoutInflater.from(context).inflate(R.layout.pop_window_setting_led_list, null);
        AutoUtils.auto(popview);
        final PopupWindow window = new PopupWindow(popview,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        //设置popupwindow里的按钮的事件
        RecyclerView rv_game_type = popview.findViewById(R.id.rv_game_type);
        rv_game_type.setHasFixedSize(true);
        // Four columns lay the eight swatches out in two rows.
        rv_game_type.setLayoutManager(new GridLayoutManager(requireActivityContext(), 4));
        SpaceSettingLedColorAdapter colorAdapter = new SpaceSettingLedColorAdapter();
        rv_game_type.setAdapter(colorAdapter);
        colorAdapter.addData(setting_led_datas);
        colorAdapter.setOnItemClickListener((adapter, view, position) -> {
            //颜色触发结果
            if (position + 1 == setting_led_datas.size()) {
                Intent intent = new Intent(context, SpaceHomeSettingLedColorActivity.class);
                intent.putExtra("color", colorMatrix);
                startActivityForResult(intent, 100);
            } else {
                // A preset swatch sets the row's background to that drawable, whereas a custom
                // colour from the activity tints the row's icon.
                img.setBackgroundResource(setting_led_datas.get(position));
                // Resource colours are ARGB ints; the shifts below drop alpha and keep the three
                // channels.
                int color = getResources().getColor(setting_led_colors[position]);
                //求每一位HexValue值
                int red = (color & 0xFF0000) >> 16;
                int green = (color & 0x00FF00) >> 8;
                int blue = (color & 0x0000FF);
                //更新数值
                switch (colorTarget) {
                    //警戒
                    case LED_BIAS_WARNING:
                        alert_color[0] = red;
                        alert_color[1] = green;
                        alert_color[2] = blue;
                        break;
                    case LED_BIAS_KILL:
                        knock_color[0] = red;
                        knock_color[1] = green;
                        knock_color[2] = blue;
                        break;
                    case LED_BIAS_RUN:
                        walk_color[0] = red;
                        walk_color[1] = green;
                        walk_color[2] = blue;
                        break;
                    case LED_BIAS_VIEW:
                        brown_color[0] = red;
                        brown_color[1] = green;
                        brown_color[2] = blue;
                        break;

                }
            }
            // The popup closes after either choice; its dismiss listener then resets the row.
            window.dismiss();
        });

        window.setFocusable(true);
        window.setTouchable(true);
        window.showAsDropDown(img, 0, 0);
        // The dismiss listener is attached after the popup is shown and resets the row's look, as
        // onTypePopupDismiss does for the type row.
        window.setOnDismissListener(() -> resetLedView(img));
    }

    /**
     * Static because it only touches the row passed in.
     */
    private static void resetLedView(DeviceSettingLedView view) {
        view.resetState();
        view.refresh();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_LED:
                // A result without data is ignored.
                if (data == null) return;
                // The default -1 matches neither 0 nor 1, so a missing "result" changes nothing.
                int model = data.getIntExtra("result", -1);
                if (model == 0) {
                    LedSettingHelper.restore(context);
                    finishPage();
                }
                if (model == 1) {
                    //不保存
                    finishPage();
                }
                break;
            case 100:
                // Without data the colours and colorMatrix stay as they were.
                if (data != null) {
                    int red = data.getIntExtra("red", -1);
                    int green = data.getIntExtra("green", -1);
                    int blue = data.getIntExtra("blue", -1);
                    // Kept so the next opening of the picker starts from this colour.
                    colorMatrix = data.getFloatArrayExtra("color");
                    //更换界面背景色
                    switch (colorTarget) {
                        //警戒
                        case LED_BIAS_WARNING:
                            //更新ui
                            sslv_view_layout_color.setImageIconBackgroundColor(Color.rgb(red,green,blue));
                            //更新数值
                            alert_color[0] = red;
                            alert_color[1] = green;
                            alert_color[2] = blue;
                            break;
                        case LED_BIAS_KILL:
                            // Kill and warning share the single colour row, so both paint
                            // sslv_view_layout_color.
                            sslv_view_layout_color.setImageIconBackgroundColor(Color.rgb(red,green,blue));
                            knock_color[0] = red;
                            knock_color[1] = green;
                            knock_color[2] = blue;
                            break;
                        case LED_BIAS_RUN:
                            // The run target belongs to the colour 2 row, which stores walk_color.
                            sslv_view_layout_color_2.setImageIconBackgroundColor(Color.rgb(red,green,blue));
                            walk_color[0] = red;
                            walk_color[1] = green;
                            walk_color[2] = blue;
                            break;
                        case LED_BIAS_VIEW:
                            // The view target belongs to the colour 1 row, which stores
                            // brown_color.
                            sslv_view_layout_color_1.setImageIconBackgroundColor(Color.rgb(red,green,blue));
                            brown_color[0] = red;
                            brown_color[1] = green;
                            brown_color[2] = blue;
                            break;

                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the routed provider to run its "device_uart_test" action on every resume.
        DeviceBaseProvider deviceProvider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
        deviceProvider.doAction(context,"device_uart_test");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the fragment's resources after the base class is destroyed.
        releaseResources();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finishPage();
        }
        return true;
    }

    /**
     * Set only by connection events; sendLedCommand refuses to send while it is false.
     */
    private boolean mConnect = false;

    /**
     * Passed to VersionUtils.getDriverName for the analytics map.
     */
    private int mPid;
    /**
     * 0 before any button is pressed; otherwise CMD_TYPE_PREVIEW or CMD_TYPE_SET_LED.
     */
    private int commandType = 0;


    /**
     * Because the subscription is sticky, the latest sticky connection event is delivered on
     * registration, so mConnect is current when the page opens. Delivery is on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BaseDeviceEvent event) {
        // Connection events set mConnect; operate events carry raw reply bytes to onDataReceived,
        // and other event types are ignored.
        if (event instanceof  BluetoothConnectStateEvent){
            handleConnectState((BluetoothConnectStateEvent) event);
        }else if (event instanceof BluetoothDeviceOperateEvent){
            byte[] value = ((BluetoothDeviceOperateEvent)event).value;

            onDataReceived(value);
        }
    }

    private void handleConnectState(BluetoothConnectStateEvent event) {
        if (event.connected) {
            markConnected();
        } else {
            markDisconnected();
        }
    }

    private void markConnected() {
        mConnect = true;
    }

    private void markDisconnected() {
        mConnect = false;
    }

    /**
     * -1 before the first state reply; each matching reply raises it by one before the next slot
     * is requested.
     */
    private int mCounter = -1;
    /**
     * True only between sendHandshake and the last state reply or the next LED command.
     */
    private boolean readingState = false;
    /**
     * False until the first state package is handled; it picks the branch in handleStatePackage.
     */
    private boolean init_ok = false;
    /**
     * Four state slots (0..3) are requested after the handshake.
     */
    private static final int MAX_STATE = 4;

    /**
     * Runs on the main thread through onEvent. State packages still go through messageHandler, so
     * the view work runs as a later message and not inside event dispatch.
     */
    public void onDataReceived(byte[] obj) {
        int length = obj.length;
        // While readingState is set, 20-byte replies that start with 0xBB 0x2F are state packages
        // answering the handshake. mCounter starts at -1, so the first reply requests slot 0, and
        // the chain then asks for slots 0..3 in turn. The fifth reply raises mCounter to MAX_STATE
        // and ends the exchange, so five packages are handled, counting the reply to the 0xFF
        // request.
        if (readingState){
            //初始化
            if (obj.length == 20){
                // Masking with 0xff turns the signed bytes into 0..255 before comparing with 0xBB
                // and 0x2F.
                if ((obj[0]&0xff) == 0xBB && (obj[1]&0xFF) == 0x2F){
                    Message msg = new Message();
                    msg.what = 0;
                    // The received array is handed over as is, and handleStatePackage reads bytes
                    // 4..13 from it.
                    msg.obj = obj;
                    messageHandler.sendMessage(msg);
                    mCounter ++;
                    if (mCounter<MAX_STATE){
                        // Each slot request takes the next value of the shared sequence, separate
                        // from rev.
                        sendProtocolSerial(mCounter, LedSettingHelper.sequence++);
                    }else{
                        readingState = false;
                    }
                }
            }
        }

        // A 4-byte reply 0xAA 0xCC whose third byte equals the low 8 bits of rev-1 acknowledges
        // the last LED command, because sendLedData writes rev into byte 18 and then increments
        // it. A 4-byte 0xAA 0xEE or 0xAA 0xAA reply for the same serial sends the last built
        // ledCommand again, with the same serial and checksum.
        if (obj.length == 0x04 && ((obj[0]&0xff) == 0xAA) && ((obj[1]&0xff) == 0xcc) && ((obj[2]&0xff) == ((rev-1)&0xFF)) ){
            messageHandler.sendEmptyMessage(1);
        }else if (obj.length == 0x04 && ((obj[0]&0xff) == 0xAA) && (((obj[1]&0xff) == 0xEE) || ((obj[1]&0xff) == 0xAA)) && ((obj[2]&0xff) == ((rev-1)&0xFF)) ){
            // 重发上一条灯效指令
            schedule(ledCommand);
        }

    }
    private Handler sendHandler = new Handler();

    /**
     * Builds a 20-byte state request: 0x2F, the slot, zeros, the serial in byte 18 and a checksum
     * in byte 19. Example: slot 0xFF with serial 0 sums 0x2F + 0xFF = 302, whose low 8 bits give
     * 0x2E.
     */
    private void sendProtocolSerial(int position, int serial) {
        byte[] bytes= new byte[20];
        bytes[0] = 0x2F;
        bytes[1] = (byte) position;
        bytes[2] = 0x00;
        bytes[3] = 0x00;
        bytes[4] = 0x00;
        bytes[5] = 0x00;
        bytes[6] = 0x00;
        bytes[7] = 0x00;
        bytes[8] = 0x00;
        bytes[9] = 0x00;
        bytes[10] = 0x00;
        bytes[11] = 0x00;
        bytes[12] = 0x00;

        bytes[13] = 0x00;
        bytes[14] = 0x00;
        bytes[15] = 0x00;
        bytes[16] = 0x00;
        bytes[17] = 0x00;
        bytes[18] = (byte) serial;

        // This is the same rule as checkSum. The compound += narrows to a byte on every step, so
        // bytes[19] already holds the sum modulo 256.
        for (int i = 0; i < 19; i++) {
            bytes[19] += bytes[i];
        }
        //截取字节低八位
        bytes[19] = (byte) (bytes[19] & 0xFF);
        schedule(bytes);

    }

    /**
     * Bound to the main looper. what 0 carries a state package, and what 1 marks the
     * acknowledgement of the last LED command.
     */
    Handler messageHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0x00:
                    handleStatePackage((byte[]) msg.obj);
                    break;
                // This is the ack of the last LED command. commandType records which button sent
                // it, so it must be set before the packet goes out.
                case 0x01:
                    // 预览
                    if (commandType == CMD_TYPE_PREVIEW) {
                        ToastUtils.show(getString(R.string.space_setting_led_preview_success));
                        finishPage();
                        break;
                    }
                    // 应用
                    if (LedSettingHelper.ledSaved){
                        ToastUtils.show(getString(R.string.space_setting_led_apply_success));
                        finishPage();
                    }else{
                        showConfirmDialog();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The send is posted with zero delay to sendHandler, which is bound to the looper of the thread
     * that created the fragment, so it runs after the current message finishes.
     */
    private void schedule(byte[] bytes) {
        sendHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendData(bytes);
            }
        }, 0);

    }


    /**
     * Looks up the provider on every send and passes the bytes under "byte_array" with the send
     * action.
     */
    private void sendData(byte[] bytes) {
        DeviceBaseProvider deviceProvider = (DeviceBaseProvider) ARouter.getInstance().build("/float/provider").navigation();
        deviceProvider.doAction(context, DEVICE_REMOTE_MANIPULATE_ACTION_SEND_DATA,"byte_array",bytes);
    }

    /**
     * Byte 4 gives the mode, 5 the duration, 6 the brightness, 8..10 the first colour and 11..13
     * the second colour. A mode byte outside 0..4 changes no mode field. The first package also
     * sets the type, rows and led_mode; later packages only refresh the stored values.
     */
    private void handleStatePackage(byte[] bytes) {
        // After the first package, only the stored values of each mode are refreshed, and the type
        // on screen stays the one the first package chose. The light bar shows the brightness of
        // the current led_mode, which its listener stores back into the same light field.
        if (init_ok){
            // The byte is widened to int, so it is compared with the mode constants 0..4 directly.
            switch (bytes[4]){
                //预警灯
                case LED_MOD_WARNING:
                    light_alert = VersionUtils.toUnsignedInt(bytes[6]);
                    //预警颜色
                    alert_color[0] = VersionUtils.toUnsignedInt(bytes[8]);
                    alert_color[1] = VersionUtils.toUnsignedInt(bytes[9]);
                    alert_color[2] = VersionUtils.toUnsignedInt(bytes[10]);
                    break;
                //点等
                case LED_MOD_NORMAL:
                    light_view = VersionUtils.toUnsignedInt(bytes[6]);
                    //点等颜色
                    brown_color[0] = VersionUtils.toUnsignedInt(bytes[8]);
                    brown_color[1] = VersionUtils.toUnsignedInt(bytes[9]);
                    brown_color[2] = VersionUtils.toUnsignedInt(bytes[10]);
                    //更新颜色
                    walk_color[0] = VersionUtils.toUnsignedInt(bytes[11]);
                    walk_color[1] = VersionUtils.toUnsignedInt(bytes[12]);
                    walk_color[2] = VersionUtils.toUnsignedInt(bytes[13]);
                    // The icons are refreshed even on later packages, since both colour rows
                    // belong to type 0.
                    sslv_view_layout_color_1.setImageIconBackgroundColor(Color.rgb(brown_color[0],brown_color[1],brown_color[2]));
                    sslv_view_layout_color_2.setImageIconBackgroundColor(Color.rgb(walk_color[0],walk_color[1],walk_color[2]));
                    break;
                //随机
                case LED_MOD_VIEW:
                    light_view = VersionUtils.toUnsignedInt(bytes[6]);
                    //点等颜色
                    brown_color[0] = VersionUtils.toUnsignedInt(bytes[8]);
                    brown_color[1] = VersionUtils.toUnsignedInt(bytes[9]);
                    brown_color[2] = VersionUtils.toUnsignedInt(bytes[10]);
                    //更新颜色
                    walk_color[0] = VersionUtils.toUnsignedInt(bytes[11]);
                    walk_color[1] = VersionUtils.toUnsignedInt(bytes[12]);
                    walk_color[2] = VersionUtils.toUnsignedInt(bytes[13]);
                    sslv_view_layout_color_1.setImageIconBackgroundColor(Color.rgb(brown_color[0],brown_color[1],brown_color[2]));
                    sslv_view_layout_color_2.setImageIconBackgroundColor(Color.rgb(walk_color[0],walk_color[1],walk_color[2]));
                    break;
                //击杀
                case LED_MOD_KILL:
                    light_kill = VersionUtils.toUnsignedInt(bytes[6]);

                    normal_time = VersionUtils.toUnsignedInt(bytes[5]);

                    // Inverse of the time bar listener: a duration of 70 gives progress 56, which
                    // the listener turns back into 70.
                    sb_seek_bar_time.setProgress(VersionUtils.toUnsignedInt(bytes[5])-0x0E);

                    //击杀颜色
                    knock_color[0] = VersionUtils.toUnsignedInt(bytes[8]);
                    knock_color[1] = VersionUtils.toUnsignedInt(bytes[9]);
                    knock_color[2] = VersionUtils.toUnsignedInt(bytes[10]);
                    break;
                //行走
                case LED_MOD_RUN:
                    // Run packages carry only a brightness here; no colour is read.
                    light_walk = VersionUtils.toUnsignedInt(bytes[6]);
                    break;
            }
            // NORMAL and VIEW fall through to light_view, matching the bar listener's grouping.
            seek_bar_light.setProgress(led_mode == LED_MOD_WARNING ? light_alert : led_mode == LED_MOD_KILL ? light_kill : led_mode == LED_MOD_RUN ? light_walk : light_view);

        }else{

            // Non-kill modes keep this fixed duration; the kill branch replaces it with byte 5.
            normal_time = 0x46;
            //首次读取时按手柄当前模式刷新界面
            switch (bytes[4]){
                //预警灯
                case LED_MOD_WARNING:
                    led_mode = LED_MOD_WARNING;
                    sslv_view_layout_type.setStateText(this.context.getResources().getString(R.string.space_setting_led_name_desc_warn));
                    updateLedView(3);
                    markSelectedType(3);
                    // confirmLed runs before the package values are read, so it first sets the
                    // controls from the old fields; the fields and icon are then overwritten and
                    // the light bar is moved again after the switch.
                    confirmLed(3);

                    light_alert = VersionUtils.toUnsignedInt(bytes[6]);

                    //预警颜色
                    alert_color[0] = VersionUtils.toUnsignedInt(bytes[8]);
                    alert_color[1] = VersionUtils.toUnsignedInt(bytes[9]);
                    alert_color[2] = VersionUtils.toUnsignedInt(bytes[10]);

                    sslv_view_layout_color.setImageIconBackgroundColor(Color.rgb(alert_color[0],alert_color[1],alert_color[2]));
                    break;
                //点等
                case LED_MOD_NORMAL:
                    led_mode = LED_MOD_NORMAL;
                    sslv_view_layout_type.setStateText(this.context.getResources().getString(R.string.space_setting_led_name_desc_hide));
                    updateLedView(0);
                    markSelectedType(0);
                    confirmLed(0);

                    light_view = VersionUtils.toUnsignedInt(bytes[6]);

                    //点等颜色
                    brown_color[0] = VersionUtils.toUnsignedInt(bytes[8]);
                    brown_color[1] = VersionUtils.toUnsignedInt(bytes[9]);
                    brown_color[2] = VersionUtils.toUnsignedInt(bytes[10]);
                    sslv_view_layout_color_1.setImageIconBackgroundColor(Color.rgb(brown_color[0],brown_color[1],brown_color[2]));

                    //更新颜色
                    walk_color[0] = VersionUtils.toUnsignedInt(bytes[11]);
                    walk_color[1] = VersionUtils.toUnsignedInt(bytes[12]);
                    walk_color[2] = VersionUtils.toUnsignedInt(bytes[13]);
                    sslv_view_layout_color_2.setImageIconBackgroundColor(Color.rgb(walk_color[0],walk_color[1],walk_color[2]));
                    break;
                //随机
                case LED_MOD_VIEW:
                    led_mode = LED_MOD_VIEW;
                    sslv_view_layout_type.setStateText(this.context.getResources().getString(R.string.space_setting_led_name_desc_hide));
                    updateLedView(0);
                    markSelectedType(0);
                    confirmLed(0);
                    light_view = VersionUtils.toUnsignedInt(bytes[6]);

                    //点等颜色
                    brown_color[0] = VersionUtils.toUnsignedInt(bytes[8]);
                    brown_color[1] = VersionUtils.toUnsignedInt(bytes[9]);
                    brown_color[2] = VersionUtils.toUnsignedInt(bytes[10]);
                    sslv_view_layout_color_1.setImageIconBackgroundColor(Color.rgb(brown_color[0],brown_color[1],brown_color[2]));

                    //更新颜色
                    walk_color[0] = VersionUtils.toUnsignedInt(bytes[11]);
                    walk_color[1] = VersionUtils.toUnsignedInt(bytes[12]);
                    walk_color[2] = VersionUtils.toUnsignedInt(bytes[13]);
                    sslv_view_layout_color_2.setImageIconBackgroundColor(Color.rgb(walk_color[0],walk_color[1],walk_color[2]));
                    //更新按键随机
                    iv_switch_random.performClick();
                    break;
                //击杀
                case LED_MOD_KILL:
                    led_mode = LED_MOD_KILL;
                    sslv_view_layout_type.setStateText(this.context.getResources().getString(R.string.space_setting_led_name_desc_kill));
                    updateLedView(1);
                    markSelectedType(1);
                    confirmLed(1);

                    light_kill = VersionUtils.toUnsignedInt(bytes[6]);
                    normal_time = VersionUtils.toUnsignedInt(bytes[5]);
                    // Set after confirmLed, which had moved the bar to the default 56.
                    sb_seek_bar_time.setProgress(VersionUtils.toUnsignedInt(bytes[5])-14);
                    //击杀颜色
                    knock_color[0] = VersionUtils.toUnsignedInt(bytes[8]);
                    knock_color[1] = VersionUtils.toUnsignedInt(bytes[9]);
                    knock_color[2] = VersionUtils.toUnsignedInt(bytes[10]);
                    sslv_view_layout_color.setImageIconBackgroundColor(Color.rgb(knock_color[0],knock_color[1],knock_color[2]));

                    break;
                //行走
                case LED_MOD_RUN:
                    led_mode = LED_MOD_RUN;
                    sslv_view_layout_type.setStateText(this.context.getResources().getString(R.string.space_setting_led_name_desc_swim));
                    updateLedView(2);
                    markSelectedType(2);
                    confirmLed(2);

                    light_walk = VersionUtils.toUnsignedInt(bytes[6]);
                    break;
            }
            // Moved once led_mode is set, so its listener stores the brightness for that mode.
            seek_bar_light.setProgress(VersionUtils.toUnsignedInt(bytes[6]));
            // Later packages take the first branch and no longer change the selected type.
            init_ok = true;
        }
    }

    /**
     * Action name the provider receives with each packet sent by sendData.
     */
    private static final String DEVICE_REMOTE_MANIPULATE_ACTION_SEND_DATA = "remote_action_by_bluetooth_send_byte_array_with_callback";
}
