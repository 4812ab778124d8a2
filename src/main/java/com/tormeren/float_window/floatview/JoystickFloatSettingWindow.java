/*
 * Floating overlay that edits one joystick mapping, a CFGPropertyJS, through up to five settings
 * pages, each an ExpandRelativeLayout inflated from the same layout and trimmed per page. The
 * constructor adds the root view to the WindowManager, builds page 1 and fills the option list.
 * loadProperty then copies the property into the page that matches its type and posts a list click
 * that shows that page. Key buttons open a wait overlay, and the next key packet arriving through
 * HermesEventBus into handleKeyPacket fills the pending slot. OK runs submitProperty, which writes
 * the visible page back into the same property object and posts it to the handler as message 102,
 * while Cancel posts 111; removeWindow unregisters from the bus and detaches the view, which
 * hiding alone does not.
 */
package com.tormeren.float_window.floatview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tormeren.KeyCodeProtocol;
import com.tormeren.base.util.FloatWindowParamManager;
import com.tormeren.data.bean.CFGPropertyJS;
import com.tormeren.data.bean.CFGSubPropertyJSLinkKey;
import com.tormeren.data.bean.CFGSubPropertyKey;
import com.tormeren.data.event.BaseDeviceEvent;
import com.tormeren.data.event.BluetoothDeviceOperateEvent;
import com.tormeren.float_window.R;
import com.tormeren.keymap.DeviceSettings;
import com.tormeren.keymap.KeyConfigMapper;
import com.tormeren.keymap.VersionUtils;
import com.google.common.base.Strings;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * Acts as click listener only for the Cancel, OK and help-close views wired in initViews; every
 * control inside a page gets its own lambda in setupSlotControls.
 */
public class JoystickFloatSettingWindow implements View.OnClickListener {

    private RelativeLayout rootLayout;
    /**
     * Option list container; initOptions hides it in device mode 2, leaving only the page that
     * loadProperty selects.
     */
    private View listLayout;
    /**
     * Full-screen wait overlay shown while a key capture is pending; tapping it cancels the
     * capture.
     */
    private View waitClickLayout;
    private TextView titleView;
    private TextView cancelView;
    private TextView okView;
    private View questionLayout;
    private TextView questionDesc;
    private Button questionCloseButton;
    /**
     * Parent that holds every page; pages are stacked here and switched only by visibility, never
     * removed.
     */
    private RelativeLayout contentLayout;
    private ListView listView;
    private Context context;
    /**
     * Option labels backing the list adapter, filled once by initOptions; list position p always
     * selects page p + 1.
     */
    private List<String> items = new ArrayList<>();
    /**
     * Created in initViews; initOptions calls notifyDataSetChanged on it, so initViews has to run
     * before initOptions.
     */
    private FirstLevelAdapter optionAdapter;
    private WindowManager windowManager;
    /**
     * Receives message 102 carrying the edited property when OK is pressed and an empty message
     * 111 when Cancel is pressed.
     */
    private Handler handler;
    /**
     * Passed to every KeyConfigMapper call, for key names as well as for icons, so captured keys
     * are named for this keyboard type.
     */
    private final int keyboardType;
    private final String deviceType;
    private final boolean isSimpleMode;
    /**
     * Page currently visible; showSlotPage hides it before showing the next one. It stays null
     * until the first page is shown.
     */
    private View currentView;
    /**
     * Four labels, used when isSimpleMode is false, so the list then offers pages 1 to 4 only.
     */
    private int[] shortLabelIds = new int[]{
            R.string.str_lib_text_170,
            R.string.str_lib_text_171,
            R.string.str_lib_text_320,
            R.string.str_lib_text_321
    };
    /**
     * Five labels, used when isSimpleMode is true, which adds the fifth row and so page 5.
     */
    private int[] fullLabelIds = new int[]{
            R.string.str_lib_text_170,
            R.string.str_lib_text_171,
            R.string.str_lib_text_172,
            R.string.str_lib_text_173,
            R.string.str_lib_text_194
    };
    /**
     * Pages in creation order; loadProperty walks this list to reset every page built so far, not
     * only the one being loaded.
     */
    private ArrayList<ExpandRelativeLayout> expandLayouts = new ArrayList<>();
    /**
     * Pages keyed by their view id 1..5, which equals both the position passed to
     * createExpandLayout and the list position plus one.
     */
    private Map<Integer, ExpandRelativeLayout> expandLayoutsById = new HashMap<>();
    /**
     * List position of the shown page, 0..4. It picks the submitProperty branch, the page
     * (selectedIndex + 1) that a captured key is drawn on, and the link-key map keys such as 41
     * and 42 for position 4.
     */
    private int selectedIndex = 0;
    /**
     * Percent 0..100 as last loaded or moved. Both ben_seekbar_3 and senior_seekbar_3 write here,
     * so submit reads the ban from the page's own ben_seekbar_3 instead.
     */
    private int banValue = 0;
    /**
     * Value 0..126 from edge_dframe_seekbar_3 of the page moved last; slot 5's submit reads its
     * own bar.
     */
    private int edgeDropValue = 0;
    /**
     * The caller's object, edited in place: submitProperty, toggleShieldKey and the shield and
     * radius-change capture branches all write straight into it.
     */
    private CFGPropertyJS property = new CFGPropertyJS();
    /**
     * Staged link keys under row * 10 + 1 and row * 10 + 2, so each page keeps its own. The current
     * row's are copied into property.r_link_keys on OK, in key order.
     */
    private HashMap<Integer, CFGSubPropertyJSLinkKey> linkKeys;
    /**
     * True only while the wait overlay is up; handleKeyPacket drops every packet otherwise.
     */
    private boolean waitingForKey = false;
    /**
     * Control the next captured key fills: 1 and 2 are the link keys, 3 the shield key, 4 the
     * radius-change key. It keeps its last value after a capture; waitingForKey decides whether it
     * is used.
     */
    private int pendingKeyTarget = -1;
    /**
     * Ids 1 to 5 serve as both view ids and map keys for the pages. They have to stay equal to the
     * createExpandLayout positions, since setupSlotControls and showSlotPage look a page up by
     * that same number.
     */
    private int idSlotOne = 1;
    private int idSlotTwo = 2;
    private int idSlotThree = 3;
    private int idSlotFour = 4;
    private int idSlotFive = 5;

    /**
     * The call order matters: initViews creates the list and adapter that initOptions and
     * loadProperty use, page 1 has to exist before loadProperty resets pages, and
     * createExpandLayout reads this.property, so the property is assigned before any page is
     * built. Page 1 is set up here and then reset once more inside loadProperty.
     */
    public JoystickFloatSettingWindow(Context context, Handler handler, CFGPropertyJS property, boolean isReload, boolean isSimpleMode, String deviceType, int keyboardType) {
        this.linkKeys = new HashMap<>();
        this.currentView = null;
        this.context = context;
        this.handler = handler;
        this.isSimpleMode = isSimpleMode;
        this.deviceType = deviceType;
        this.keyboardType = keyboardType;
        this.property = property;
        initViews();
        createExpandLayout(1);
        initOptions();
        loadProperty(property, isReload);
        // Paired with the onHide calls in hideWindow and removeWindow.
        VersionUtils.onShow(this.context);
        // Registration lets onEvent deliver device packets to handleKeyPacket; removeWindow undoes
        // it.
        registerEventBus();
    }

    /**
     * The isRegistered check makes a repeated call a no-op rather than a second registration.
     */
    protected void registerEventBus() {
        if (!HermesEventBus.getDefault().isRegistered(this)) {
            HermesEventBus.getDefault().register(this);
        }
    }

    protected void unregisterEventBus() {
        HermesEventBus.getDefault().unregister(this);
    }


    /**
     * Delivered on the main thread, as the subscription asks, so handleKeyPacket can change views
     * directly. Only Bluetooth operate events carry a key packet; every other device event is
     * dropped here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BaseDeviceEvent event) {
        if (event instanceof BluetoothDeviceOperateEvent) {
            handleKeyPacket(((BluetoothDeviceOperateEvent) event).value);
        }
    }

    /**
     * Fills the option list from the label array for the current mode. In device mode 2 it also
     * hides the whole list, so the user can only see the page that loadProperty selects.
     */
    private void initOptions() {
        if (isSimpleMode) {
            for (int i = 0; i < fullLabelIds.length; i++) {
                items.add(context.getString(fullLabelIds[i]));
            }
        } else {
            for (int i = 0; i < shortLabelIds.length; i++) {
                items.add(context.getString(shortLabelIds[i]));
            }
        }
        optionAdapter.notifyDataSetChanged();
        if (DeviceSettings.getInstance().getDeviceMode() == 2) {
            // Posted to the list's message queue, so the list is hidden after the constructor has
            // finished.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    hideListLayout();
                }
            });
        }
    }

    private void hideListLayout() {
        listLayout.setVisibility(View.GONE);
    }

    /**
     * Resets every existing page to its defaults, swaps in the new property, clears staged link
     * keys and, unless isReload is set, copies the property into the page chosen by its type.
     * Types map to list positions as 1→0, 4→1, 2→2, 6→3 and 11→4; any other type keeps the
     * previous selectedIndex. With isReload every page stays at its reset defaults and the
     * previous page is selected again.
     */
    public void loadProperty(final CFGPropertyJS property, boolean isReload) {
        // The reset has to come before the switch, because setupSlotControls writes default
        // progress that the switch then overwrites with the loaded values.
        for (int i = 0; i < expandLayouts.size(); i++) {
            setupSlotControls(expandLayouts.get(i).getId());
        }
        // Assigned before any createExpandLayout call below, which reads property.key_id to decide
        // whether the radius-change row is shown.
        this.property = property;
        // Staged keys of the previous property would otherwise be submitted along with this one.
        linkKeys.clear();
        this.titleView.setText(KeyConfigMapper.getKeyTitle(this.context, this.property.key_id, keyboardType) + context.getString(R.string.str_lib_text_322));
        if (!isReload) {
            switch (this.property.type) {
                case 1:
                    selectedIndex = 0;
                    if (expandLayoutsById.get(1) == null) {
                        createExpandLayout(1);
                    }
                    ((SeekBar) expandLayoutsById.get(1).findViewById(R.id.seekbar_1)).setProgress(property.radius);
                    ((SeekBar) expandLayoutsById.get(1).findViewById(R.id.seekbar_2)).setProgress(property.start_delay);
                    ((SeekBar) expandLayoutsById.get(1).findViewById(R.id.senior_seekbar_3)).setProgress(property.ban * 100 / 127);
                    // ban is stored on a 0..127 scale and shown as a percent using integer
                    // division: ban 64 gives 6400 / 127 = 50, and submit turns 50 back into 50 *
                    // 127 / 100 = 63, so a load and save can lower it by one.
                    edgeDropValue = property.edge_dropframe;
                    banValue = property.ban * 100 / 127;
                    // Negative stored values are clamped to 0 before they feed the ban and edge
                    // bars and their labels.
                    if (edgeDropValue < 0) {
                        edgeDropValue = 0;
                    }
                    if (banValue < 0) {
                        banValue = 0;
                    }
                    ((SeekBar) expandLayoutsById.get(1).findViewById(R.id.ben_seekbar_3)).setProgress(banValue);
                    ((SeekBar) expandLayoutsById.get(1).findViewById(R.id.edge_dframe_seekbar_3)).setProgress(edgeDropValue);
                    ((TextView) expandLayoutsById.get(1).findViewById(R.id.ben_value_3)).setText(String.valueOf(banValue) + "%");
                    ((TextView) expandLayoutsById.get(1).findViewById(R.id.edge_dframe_value_3)).setText(String.valueOf(edgeDropValue));
                    // The visibility of key_value_3 is the only assigned flag that toggleShieldKey
                    // checks, so showing the icon is what marks a loaded shield key as set.
                    if (property.shield_key != null) {
                        ((TextView) expandLayoutsById.get(1).findViewById(R.id.key_value_3)).setVisibility(View.VISIBLE);
                        ((TextView) expandLayoutsById.get(1).findViewById(R.id.key_value_3)).setBackgroundResource(KeyConfigMapper.getKeyIconRes(property.shield_key.key_id,deviceType,keyboardType));
                        ((TextView) expandLayoutsById.get(1).findViewById(R.id.key_button_3)).setText(context.getString(R.string.str_lib_text_315));
                    }
                    // Loaded link keys are staged by reference under selectedIndex * 10 + n, here
                    // 1 and 2, so submit edits and re-adds the same objects that came in.
                    if (property.r_link_keys.size() > 0) {
                        ((TextView) expandLayoutsById.get(1).findViewById(R.id.key_value_1)).setVisibility(View.VISIBLE);
                        ((TextView) expandLayoutsById.get(1).findViewById(R.id.key_value_1)).setBackgroundResource(KeyConfigMapper.getKeyIconRes(property.r_link_keys.get(0).key_id,deviceType,keyboardType));
                        ((TextView) expandLayoutsById.get(1).findViewById(R.id.key_button_1)).setText(context.getString(R.string.str_lib_text_315));
                        ((SeekBar) expandLayoutsById.get(1).findViewById(R.id.senior_seekbar_1)).setProgress(property.r_link_keys.get(0).radius);
                        linkKeys.put(selectedIndex * 10 + 1, property.r_link_keys.get(0));
                    }
                    if (property.r_link_keys.size() > 1) {
                        ((TextView) expandLayoutsById.get(1).findViewById(R.id.key_value_2)).setVisibility(View.VISIBLE);
                        ((TextView) expandLayoutsById.get(1).findViewById(R.id.key_value_2)).setBackgroundResource(KeyConfigMapper.getKeyIconRes(property.r_link_keys.get(1).key_id,deviceType,keyboardType));
                        ((TextView) expandLayoutsById.get(1).findViewById(R.id.key_button_2)).setText(context.getString(R.string.str_lib_text_315));
                        ((SeekBar) expandLayoutsById.get(1).findViewById(R.id.senior_seekbar_2)).setProgress(property.r_link_keys.get(1).radius);
                        linkKeys.put(selectedIndex * 10 + 2, property.r_link_keys.get(1));
                    }
                    // setupSlotControls collapsed the advanced section during the reset; it is
                    // reopened when anything inside it is set, including a non-zero ban.
                    if (property.r_link_keys.size() > 0 || property.shield_key != null || property.ban > 0) {
                        ((ImageView) expandLayoutsById.get(1).findViewById(R.id.switch_setting_image)).setBackgroundResource(R.drawable.floatingsetting_icon_up);
                        expandLayoutsById.get(1).findViewById(R.id.layout_senior_setting).setVisibility(View.VISIBLE);
                    }
                    break;
                // Page 3 holds no values, so only the type is carried through.
                case 2:
                    selectedIndex = 2;
                    if (expandLayoutsById.get(3) == null) {
                        createExpandLayout(3);
                    }
                    break;
                case 4:
                    selectedIndex = 1;
                    if (expandLayoutsById.get(2) == null) {
                        createExpandLayout(2);
                    }
                    // Equal x and y start the pair locked, unequal ones unlocked. The lock state
                    // is set before the progress below, so an unequal pair is not mirrored into
                    // equal values while loading.
                    if (property.senty_x == property.senty_y) {
                        expandLayoutsById.get(2).setLocking(true);
                        ((ImageView) expandLayoutsById.get(2).findViewById(R.id.iv_locking)).setBackgroundResource(R.drawable.floatingsetting_locking);
                    } else {
                        expandLayoutsById.get(2).setLocking(false);
                        ((ImageView) expandLayoutsById.get(2).findViewById(R.id.iv_locking)).setBackgroundResource(R.drawable.floatingsetting_notlocking);
                    }
                    ((SeekBar) expandLayoutsById.get(2).findViewById(R.id.seekbar_1)).setProgress(property.senty_x);
                    ((SeekBar) expandLayoutsById.get(2).findViewById(R.id.seekbar_2)).setProgress(property.senty_y);
                    // On this page link radius is shown as a percent of 63, with bar progress
                    // offset by 10. Radius 63 gives 100 → progress 90 → "100%". Radius 31 gives
                    // round(49.2) - 10 = 39 → "49%", and on submit that becomes round(0.49*63) = 31.
                    if (property.r_link_keys.size() > 0) {
                        ((TextView) expandLayoutsById.get(2).findViewById(R.id.key_value_1)).setVisibility(View.VISIBLE);
                        ((TextView) expandLayoutsById.get(2).findViewById(R.id.key_value_1)).setBackgroundResource(KeyConfigMapper.getKeyIconRes(property.r_link_keys.get(0).key_id,deviceType,keyboardType));
                        ((TextView) expandLayoutsById.get(2).findViewById(R.id.key_button_1)).setText(context.getString(R.string.str_lib_text_315));
                        ((SeekBar) expandLayoutsById.get(2).findViewById(R.id.senior_seekbar_1)).setProgress(Math.round(property.r_link_keys.get(0).radius / 63f * 100f) - 10);
                        // Staged under 11 and 12, since selectedIndex is 1 on this page.
                        linkKeys.put(selectedIndex * 10 + 1, property.r_link_keys.get(0));
                    }
                    if (property.r_link_keys.size() > 1) {
                        ((TextView) expandLayoutsById.get(2).findViewById(R.id.key_value_2)).setVisibility(View.VISIBLE);
                        ((TextView) expandLayoutsById.get(2).findViewById(R.id.key_value_2)).setBackgroundResource(KeyConfigMapper.getKeyIconRes(property.r_link_keys.get(1).key_id,deviceType,keyboardType));
                        ((TextView) expandLayoutsById.get(2).findViewById(R.id.key_button_2)).setText(context.getString(R.string.str_lib_text_315));
                        ((SeekBar) expandLayoutsById.get(2).findViewById(R.id.senior_seekbar_2)).setProgress(Math.round(property.r_link_keys.get(1).radius / 63f * 100f) - 10);
                        linkKeys.put(selectedIndex * 10 + 2, property.r_link_keys.get(1));
                    }
                    // Only link keys reopen this page's advanced section; page 2 builds no shield
                    // or ban row.
                    if (property.r_link_keys.size() > 0) {
                        ((ImageView) expandLayoutsById.get(2).findViewById(R.id.switch_setting_image)).setBackgroundResource(R.drawable.floatingsetting_icon_up);
                        expandLayoutsById.get(2).findViewById(R.id.layout_senior_setting).setVisibility(View.VISIBLE);
                    }
                    break;
                // Page 4 carries only the radius.
                case 6:
                    selectedIndex = 3;
                    if (expandLayoutsById.get(4) == null) {
                        createExpandLayout(4);
                    }
                    ((SeekBar) expandLayoutsById.get(4).findViewById(R.id.seekbar_1)).setProgress(property.radius);
                    break;
                // Page 5 loads like page 1, except for the start delay scale and the edge bar,
                // which it also saves.
                case 11:
                    selectedIndex = 4;
                    if (expandLayoutsById.get(5) == null) {
                        createExpandLayout(5);
                    }
                    ((SeekBar) expandLayoutsById.get(5).findViewById(R.id.seekbar_1)).setProgress(property.radius);
                    ((SeekBar) expandLayoutsById.get(5).findViewById(R.id.seekbar_2)).setProgress(
                            property.start_delay / 5);
                    ((SeekBar) expandLayoutsById.get(5).findViewById(R.id.senior_seekbar_3)).setProgress(property.ban * 100 / 127);
                    // start_delay is shown divided by 5 and multiplied back on submit, so 12 shows
                    // as 2 and saves as 10; the bar's 0..6 range covers 0..30.
                    edgeDropValue = property.edge_dropframe;
                    banValue = property.ban * 100 / 127;
                    if (edgeDropValue < 0) {
                        edgeDropValue = 0;
                    }
                    if (banValue < 0) {
                        banValue = 0;
                    }
                    ((SeekBar) expandLayoutsById.get(5).findViewById(R.id.ben_seekbar_3)).setProgress(banValue);
                    ((SeekBar) expandLayoutsById.get(5).findViewById(R.id.edge_dframe_seekbar_3)).setProgress(edgeDropValue);
                    ((TextView) expandLayoutsById.get(5).findViewById(R.id.ben_value_3)).setText(String.valueOf(banValue) + "%");
                    ((TextView) expandLayoutsById.get(5).findViewById(R.id.edge_dframe_value_3)).setText(String.valueOf(edgeDropValue));
                    if (property.shield_key != null) {
                        ((TextView) expandLayoutsById.get(5).findViewById(R.id.key_value_3)).setVisibility(View.VISIBLE);
                        ((TextView) expandLayoutsById.get(5).findViewById(R.id.key_value_3)).setBackgroundResource(KeyConfigMapper.getKeyIconRes(property.shield_key.key_id,deviceType,keyboardType));
                        ((TextView) expandLayoutsById.get(5).findViewById(R.id.key_button_3)).setText(context.getString(R.string.str_lib_text_315));
                    }
                    if (property.r_link_keys.size() > 0) {
                        ((TextView) expandLayoutsById.get(5).findViewById(R.id.key_value_1)).setVisibility(View.VISIBLE);
                        ((TextView) expandLayoutsById.get(5).findViewById(R.id.key_value_1)).setBackgroundResource(KeyConfigMapper.getKeyIconRes(property.r_link_keys.get(0).key_id,deviceType,keyboardType));
                        ((TextView) expandLayoutsById.get(5).findViewById(R.id.key_button_1)).setText(context.getString(R.string.str_lib_text_315));
                        ((SeekBar) expandLayoutsById.get(5).findViewById(R.id.senior_seekbar_1)).setProgress(property.r_link_keys.get(0).radius);
                        // Staged under 41 and 42 for list position 4.
                        linkKeys.put(selectedIndex * 10 + 1, property.r_link_keys.get(0));
                    }
                    if (property.r_link_keys.size() > 1) {
                        ((TextView) expandLayoutsById.get(5).findViewById(R.id.key_value_2)).setVisibility(View.VISIBLE);
                        ((TextView) expandLayoutsById.get(5).findViewById(R.id.key_value_2)).setBackgroundResource(KeyConfigMapper.getKeyIconRes(property.r_link_keys.get(1).key_id,deviceType,keyboardType));
                        ((TextView) expandLayoutsById.get(5).findViewById(R.id.key_button_2)).setText(context.getString(R.string.str_lib_text_315));
                        ((SeekBar) expandLayoutsById.get(5).findViewById(R.id.senior_seekbar_2)).setProgress(property.r_link_keys.get(1).radius);
                        linkKeys.put(selectedIndex * 10 + 2, property.r_link_keys.get(1));
                    }
                    if (property.r_link_keys.size() > 0 || property.shield_key != null || property.ban > 0) {
                        ((ImageView) expandLayoutsById.get(5).findViewById(R.id.switch_setting_image)).setBackgroundResource(R.drawable.floatingsetting_icon_up);
                        expandLayoutsById.get(5).findViewById(R.id.layout_senior_setting).setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
        // Copied to a final for the runnable. The simulated click goes through onOptionSelected,
        // which highlights the row and shows the page, building it if the switch did not.
        final int position = selectedIndex;
        // Posted to the list's queue, so the click runs after this method and the constructor
        // return.
        this.listView.post(new Runnable() {
            @Override
            public void run() {
                listView.performItemClick(
                        listView.getAdapter().getView(position, null, null),
                        position,
                        listView.getItemIdAtPosition(position));
            }
        });
    }

    /**
     * Inflates the shared joystick layout and shows or hides its sections and sets labels for page
     * 1..5. It then registers the page in contentLayout, expandLayouts and expandLayoutsById and
     * binds its controls. Every caller checks expandLayoutsById first, so each page is built once.
     */
    private void createExpandLayout(int position) {
        switch (position) {
            case 1: {
                ExpandRelativeLayout layout = (ExpandRelativeLayout) View.inflate(context, R.layout.layout_floatingsetting_tool_joystick, null);
                layout.setId(idSlotOne);
                View layout_senior_setting = layout.findViewById(R.id.layout_setting);
                if (isSimpleMode) {
                    layout_senior_setting.setVisibility(View.GONE);
                }
                layout.findViewById(R.id.layout_center_ban_time).setVisibility(View.GONE);
                layout.findViewById(R.id.layout_ban).setVisibility(View.VISIBLE);
                // setupChangeRadius reads the property field, which loadProperty assigns before it
                // builds pages, so this check sees the property being loaded.
                if (property.key_id == 240 && isSimpleMode) {
                    setupChangeRadius(layout);
                }else{
                    layout.findViewById(R.id.ll_change_radius).setVisibility(View.GONE);
                }
                layout.findViewById(R.id.layout_locking).setVisibility(View.GONE);
                ((TextView) layout.findViewById(R.id.tv_1)).setText(context.getString(R.string.str_lib_text_85));
                ((TextView) layout.findViewById(R.id.tv_2)).setText(context.getString(R.string.str_lib_text_316));
                ((TextView) layout.findViewById(R.id.tip_left_1)).setText(context.getString(R.string.str_lib_text_317));
                ((TextView) layout.findViewById(R.id.tip_right_1)).setText(context.getString(R.string.str_lib_text_318));
                ((TextView) layout.findViewById(R.id.tip_left_2)).setText(context.getString(R.string.str_lib_text_139));
                ((TextView) layout.findViewById(R.id.tip_right_2)).setText(context.getString(R.string.str_lib_text_138));
                ((TextView) layout.findViewById(R.id.tv_switch_name)).setText(context.getString(R.string.str_lib_text_323));
                ((TextView) layout.findViewById(R.id.tv_switch_subname_1)).setText(context.getString(R.string.str_lib_text_324));
                ((TextView) layout.findViewById(R.id.tv_switch_subname_2)).setText(context.getString(R.string.str_lib_text_324));
                // The id was set above because setupSlotControls switches on getId() for ranges,
                // defaults and page 2's percent labels.
                contentLayout.addView(layout);
                expandLayouts.add(layout);
                expandLayoutsById.put(idSlotOne, layout);
                ((TextView) layout.findViewById(R.id.desc)).setText(context.getString(R.string.str_lib_text_221));
                break;
            }
            case 2: {
                ExpandRelativeLayout layout = (ExpandRelativeLayout) View.inflate(context, R.layout.layout_floatingsetting_tool_joystick, null);
                layout.setId(idSlotTwo);
                View layout_senior_setting = layout.findViewById(R.id.layout_setting);
                if (isSimpleMode) {
                    layout_senior_setting.setVisibility(View.GONE);
                }
                layout.findViewById(R.id.layout_ban).setVisibility(View.GONE);
                layout.findViewById(R.id.layout_center_ban_time).setVisibility(View.GONE);
                layout.findViewById(R.id.ll_change_radius).setVisibility(View.GONE);
                ((TextView) layout.findViewById(R.id.tv_1)).setText(context.getString(R.string.str_lib_text_142));
                ((TextView) layout.findViewById(R.id.tv_2)).setText(context.getString(R.string.str_lib_text_140));
                ((TextView) layout.findViewById(R.id.tip_left_1)).setText(context.getString(R.string.str_lib_text_317));
                ((TextView) layout.findViewById(R.id.tip_right_1)).setText(context.getString(R.string.str_lib_text_318));
                ((TextView) layout.findViewById(R.id.tip_left_2)).setText(context.getString(R.string.str_lib_text_139));
                ((TextView) layout.findViewById(R.id.tip_right_2)).setText(context.getString(R.string.str_lib_text_138));
                layout.findViewById(R.id.layout_shield_ban).setVisibility(View.GONE);
                ((TextView) layout.findViewById(R.id.tv_switch_name)).setText(context.getString(R.string.str_lib_text_325));
                ((TextView) layout.findViewById(R.id.tv_switch_subname_1)).setText(context.getString(R.string.str_lib_text_326));
                ((TextView) layout.findViewById(R.id.tv_switch_subname_2)).setText(context.getString(R.string.str_lib_text_326));
                contentLayout.addView(layout);
                expandLayouts.add(layout);
                expandLayoutsById.put(idSlotTwo, layout);
                ((TextView) layout.findViewById(R.id.desc)).setText(context.getString(R.string.str_lib_text_222));
                break;
            }
            // Page 3 keeps only its description; bars, the second bar row and the advanced toggle
            // are all hidden.
            case 3: {
                ExpandRelativeLayout layout = (ExpandRelativeLayout) View.inflate(context, R.layout.layout_floatingsetting_tool_joystick, null);
                layout.setId(idSlotThree);
                layout.findViewById(R.id.view_function_line).setVisibility(View.GONE);
                layout.findViewById(R.id.layout_ban).setVisibility(View.GONE);
                layout.findViewById(R.id.layout_center_ban_time).setVisibility(View.GONE);
                layout.findViewById(R.id.ll_change_radius).setVisibility(View.GONE);
                layout.findViewById(R.id.layout_two_bar).setVisibility(View.GONE);
                layout.findViewById(R.id.layout_setting).setVisibility(View.GONE);
                contentLayout.addView(layout);
                expandLayouts.add(layout);
                expandLayoutsById.put(idSlotThree, layout);
                ((TextView) layout.findViewById(R.id.desc)).setText(context.getString(R.string.str_lib_text_234));
                break;
            }
            // Page 4 shows a single radius bar; the second bar, its tips, the lock and the
            // advanced row are hidden.
            case 4: {
                ExpandRelativeLayout layout = (ExpandRelativeLayout) View.inflate(context, R.layout.layout_floatingsetting_tool_joystick, null);
                layout.setId(idSlotFour);
                layout.findViewById(R.id.layout_ban).setVisibility(View.GONE);
                layout.findViewById(R.id.layout_center_ban_time).setVisibility(View.GONE);
                layout.findViewById(R.id.ll_change_radius).setVisibility(View.GONE);
                layout.findViewById(R.id.layout_setting).setVisibility(View.GONE);
                layout.findViewById(R.id.layout_bar_2).setVisibility(View.GONE);
                layout.findViewById(R.id.tv_2).setVisibility(View.GONE);
                layout.findViewById(R.id.layout_tip_2).setVisibility(View.GONE);
                layout.findViewById(R.id.layout_locking).setVisibility(View.GONE);
                layout.findViewById(R.id.layout_tip_1).setVisibility(View.GONE);
                layout.findViewById(R.id.layout_tip_2).setVisibility(View.GONE);
                ((TextView) layout.findViewById(R.id.tv_1)).setText(context.getString(R.string.str_lib_text_85));
                contentLayout.addView(layout);
                expandLayouts.add(layout);
                expandLayoutsById.put(idSlotFour, layout);
                ((TextView) layout.findViewById(R.id.desc)).setText(context.getString(R.string.str_lib_text_237));
                break;
            }
            // Page 5 shows both ban rows, unlike page 1, which hides layout_center_ban_time.
            case 5: {
                ExpandRelativeLayout layout = (ExpandRelativeLayout) View.inflate(context, R.layout.layout_floatingsetting_tool_joystick, null);
                layout.setId(idSlotFive);
                if (property.key_id == 240 && isSimpleMode) {
                    setupChangeRadius(layout);
                }else{
                    layout.findViewById(R.id.ll_change_radius).setVisibility(View.GONE);
                }
                layout.findViewById(R.id.layout_locking).setVisibility(View.GONE);
                layout.findViewById(R.id.layout_ban).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.layout_center_ban_time).setVisibility(View.VISIBLE);

                View layout_senior_setting = layout.findViewById(R.id.layout_setting);
                if (isSimpleMode) {
                    layout_senior_setting.setVisibility(View.GONE);

                }
                layout.findViewById(R.id.layout_locking).setVisibility(View.GONE);
                ((TextView) layout.findViewById(R.id.tv_1)).setText(context.getString(R.string.str_lib_text_85));
                ((TextView) layout.findViewById(R.id.tv_2)).setText(context.getString(R.string.str_lib_text_316));
                ((TextView) layout.findViewById(R.id.tip_left_1)).setText(context.getString(R.string.str_lib_text_317));
                ((TextView) layout.findViewById(R.id.tip_right_1)).setText(context.getString(R.string.str_lib_text_318));
                ((TextView) layout.findViewById(R.id.tip_left_2)).setText(context.getString(R.string.str_lib_text_139));
                ((TextView) layout.findViewById(R.id.tip_right_2)).setText(context.getString(R.string.str_lib_text_138));
                ((TextView) layout.findViewById(R.id.tv_switch_name)).setText(context.getString(R.string.str_lib_text_323));
                ((TextView) layout.findViewById(R.id.tv_switch_subname_1)).setText(context.getString(R.string.str_lib_text_324));
                ((TextView) layout.findViewById(R.id.tv_switch_subname_2)).setText(context.getString(R.string.str_lib_text_324));
                contentLayout.addView(layout);
                expandLayouts.add(layout);
                expandLayoutsById.put(idSlotFive, layout);
                ((TextView) layout.findViewById(R.id.desc)).setText(context.getString(R.string.str_lib_text_240));
                break;
            }
        }
        // Looked up by position, which works only because each case set the page id to that same
        // number.
        setupSlotControls(position);
    }

    /**
     * Shows the radius-change key row in one of two states: with a stored key name, its icon and a
     * delete action; with none, an add action that opens the wait overlay for target 4.
     */
    private void setupChangeRadius(ExpandRelativeLayout layout) {
        LinearLayout layout_change_radius = layout.findViewById(R.id.ll_change_radius);
        layout_change_radius.setVisibility(View.VISIBLE);
        if(!Strings.isNullOrEmpty(property.keyRadiusChange)){
            // convertKey turns the stored key name back into the key id that the icon lookup
            // takes.
            int resId = KeyConfigMapper.getKeyIconRes(KeyConfigMapper.convertKey(property.keyRadiusChange, keyboardType),deviceType,keyboardType);
            ImageView iv = layout.findViewById(R.id.iv_change_radius);
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(resId);
            TextView tv_change_radius = layout.findViewById(R.id.tv_change_radius);
            tv_change_radius.setText(R.string.delete);
            tv_change_radius.setOnClickListener(v -> {
                onRadiusDeleteClick(tv_change_radius,iv,v);
            });
        }else{
            TextView tv_change_radius = layout.findViewById(R.id.tv_change_radius);
            tv_change_radius.setText(R.string.add);
            ImageView iv = layout.findViewById(R.id.iv_change_radius);
            iv.setVisibility(View.GONE);
            bindRadiusAdd(tv_change_radius);
        }
    }

    /**
     * Delete action bound when the row is built with a stored key; clearRadiusKey also swaps the
     * button back to add.
     */
    private void onRadiusDeleteClick(TextView tv_change_radius, ImageView iv, View v) {
        clearRadiusKey(tv_change_radius,iv);
    }

    /**
     * Setting a new listener replaces the delete listener, since a view holds only one click
     * listener.
     */
    private void bindRadiusAdd(TextView tv_change_radius) {
        tv_change_radius.setOnClickListener(v -> {
            showWaitClick(v);
        });
    }

    /**
     * Opens the wait overlay for the radius-change key; handleKeyPacket's case 4 then stores the
     * next key into property.keyRadiusChange.
     */
    private void showWaitClick(View v) {
        waitClickLayout.setVisibility(View.VISIBLE);
        waitingForKey = true;
        pendingKeyTarget = 4;
    }

    /**
     * Binds every control on the page with this id and resets it: bars to their per-page range and
     * default, advanced section collapsed, key icons hidden under the unassigned label. It resets
     * views only; staged link keys and property keep their values, which loadProperty clears or
     * rewrites itself. Listeners are attached before the defaults, so those setProgress calls pass
     * through them into the layout's stored values and labels. Calling it again replaces the
     * listeners.
     */
    private void setupSlotControls(int id) {
        ExpandRelativeLayout layout = expandLayoutsById.get(id);
        layout.setVisibility(View.GONE);//先隐藏，再显示
        SeekBar seekBar_1 = layout.findViewById(R.id.seekbar_1);
        TextView value_1 = layout.findViewById(R.id.value_1);
        Button btn_minus_1 = layout.findViewById(R.id.btn_minus_1);
        Button btn_plus_1 = layout.findViewById(R.id.btn_plus_1);
        SeekBar seekBar_2 = layout.findViewById(R.id.seekbar_2);
        TextView value_2 = layout.findViewById(R.id.value_2);
        Button btn_minus_2 = layout.findViewById(R.id.btn_minus_2);
        Button btn_plus_2 = layout.findViewById(R.id.btn_plus_2);
        ImageView iv_locking = layout.findViewById(R.id.iv_locking);
        View layout_senior_setting = layout.findViewById(R.id.layout_senior_setting);
        View switch_setting = layout.findViewById(R.id.switch_setting);
        ImageView switch_setting_image = layout.findViewById(R.id.switch_setting_image);
        ImageView question_1 = layout.findViewById(R.id.question_1);
        ImageView question_2 = layout.findViewById(R.id.question_2);
        ImageView question_3 = layout.findViewById(R.id.question_3);
        // The WASD row is hidden on every page.
        View layout_wsad = layout.findViewById(R.id.ll_wasd_change);
        layout_wsad.setVisibility(View.GONE);
        SeekBar ben_seekBar_3 = layout.findViewById(R.id.ben_seekbar_3);
        TextView ben_value_3 = layout.findViewById(R.id.ben_value_3);
        Button btn_ben_minus_3 = layout.findViewById(R.id.btn_ben_minus_3);
        Button btn_ben_plus_3 = layout.findViewById(R.id.btn_ben_plus_3);
        SeekBar edge_dframe_seekBar_3 = layout.findViewById(R.id.edge_dframe_seekbar_3);
        TextView edge_dframe_value_3 = layout.findViewById(R.id.edge_dframe_value_3);
        Button btn_edge_dframe_minus_3 = layout.findViewById(R.id.btn_edge_dframe_minus_3);
        Button btn_edge_dframe_plus_3 = layout.findViewById(R.id.btn_edge_dframe_plus_3);
        question_1.setOnClickListener(v -> showModeHelp(v));
        question_2.setOnClickListener(v -> showLockHelp(v));
        question_3.setOnClickListener(v -> showRadiusHelp(v));
        // Bar 1's buttons step it by one and, when the pair is locked, move bar 2 to the same
        // value.
        btn_plus_1.setOnClickListener((View v) -> increaseLinkedPair(seekBar_1, layout, seekBar_2, v));
        btn_minus_1.setOnClickListener((View v) -> decreaseLinkedPair(seekBar_1, layout, seekBar_2, v));
        seekBar_1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Unit 1 shows whole numbers; any other unit shows progress × unit with two
                // decimals, e.g. progress 7 at unit 0.5 shows 3.50. The raw progress, not the
                // shown value, is stored as value_1, which submitProperty reads.
                if ((int) layout.getUnit_1() == 1) {
                    value_1.setText(String.valueOf((int) layout.getUnit_1() * progress));
                } else {
                    DecimalFormat df = new DecimalFormat("##0.00");
                    value_1.setText(df.format(progress * layout.getUnit_1()));
                }
                layout.setValue_1(progress);
                // When locked, bar 2 and value_2 follow, so both axes submit the same value.
                if (layout.getLocking()) {
                    seekBar_2.setProgress(progress);
                    layout.setValue_2(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        btn_plus_2.setOnClickListener((View v) -> increaseLinkedPairChecked(seekBar_2, layout, seekBar_1, v));
        btn_minus_2.setOnClickListener((View v) -> decreaseLinkedPairChecked(seekBar_2, layout, seekBar_1, v));
        seekBar_2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stores progress as value_2 and, when locked, pulls bar 1 and value_1 along.
                if (selectedIndex == 0) {
                    if (layout.getUnit_2() == 1) {
                        value_2.setText(String.valueOf(progress));
                    } else {
                        DecimalFormat df = new DecimalFormat("##0.00");
                        value_2.setText(df.format(progress * layout.getUnit_1()));
                    }
                    layout.setValue_2(progress);
                    if (layout.getLocking()) {
                        seekBar_1.setProgress(progress);
                        layout.setValue_1(progress);
                    }
                } else {
                    if (layout.getUnit_2() == 1) {
                        value_2.setText(String.valueOf(progress));
                    } else {
                        DecimalFormat df = new DecimalFormat("##0.00");
                        value_2.setText(df.format(progress * layout.getUnit_2()));
                    }
                    layout.setValue_2(progress);
                    if (layout.getLocking()) {
                        seekBar_1.setProgress(progress);
                        layout.setValue_1(progress);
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
        // The ban bar is a plain 0..100 percent; submitProperty converts this bar's progress to
        // the 0..127 scale.
        btn_ben_plus_3.setOnClickListener(v -> increaseBar(ben_seekBar_3, v));
        btn_ben_minus_3.setOnClickListener(v -> decreaseBar(ben_seekBar_3, v));
        ben_seekBar_3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ben_value_3.setText(String.valueOf(progress) + "%");
                banValue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Edge bar buttons step the 0..126 edge value; only page 5 saves it.
        btn_edge_dframe_plus_3.setOnClickListener(v -> stepUpBar(edge_dframe_seekBar_3, v));
        btn_edge_dframe_minus_3.setOnClickListener(v -> stepDownBar(edge_dframe_seekBar_3, v));
        edge_dframe_seekBar_3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                edge_dframe_value_3.setText(String.valueOf(progress));
                edgeDropValue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Lock toggle for the x/y pair; see toggleLocking for the order it keeps.
        iv_locking.setOnClickListener(v -> toggleLocking(layout, iv_locking, seekBar_2, seekBar_1, v));
        switch_setting.setOnClickListener(v -> toggleSection(layout_senior_setting, switch_setting_image, v));
        // Reset collapsed; loadProperty reopens it when the loaded property uses it.
        switch_setting_image.setBackgroundResource(R.drawable.floatingsetting_icon_down);
        layout_senior_setting.setVisibility(View.GONE);
        Button btn_senior_minus_1 = layout.findViewById(R.id.btn_senior_minus_1);
        SeekBar senior_seekbar_1 = layout.findViewById(R.id.senior_seekbar_1);
        Button btn_senior_plus_1 = layout.findViewById(R.id.btn_senior_plus_1);
        TextView senior_value_1 = layout.findViewById(R.id.senior_value_1);
        // Advanced bar 1 sets the first link key's radius.
        btn_senior_minus_1.setOnClickListener(v -> decreaseSeniorOne(senior_seekbar_1, v));
        btn_senior_plus_1.setOnClickListener(v -> increaseSeniorOne(senior_seekbar_1, v));
        senior_seekbar_1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Slots 1 and 5 show the radius itself. Slot 2 shows progress + 10 as a percent;
                // for example, progress 90 → "100%". submitProperty parses this text back, so the
                // format must stay parseable for that slot.
                if (layout.getId() != idSlotTwo) {
                    senior_value_1.setText(String.valueOf(progress));
                } else {
                    senior_value_1.setText(String.valueOf(progress + 10) + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        Button btn_senior_minus_2 = layout.findViewById(R.id.btn_senior_minus_2);
        SeekBar senior_seekbar_2 = layout.findViewById(R.id.senior_seekbar_2);
        Button btn_senior_plus_2 = layout.findViewById(R.id.btn_senior_plus_2);
        TextView senior_value_2 = layout.findViewById(R.id.senior_value_2);
        btn_senior_minus_2.setOnClickListener(v -> decreaseSeniorTwo(senior_seekbar_2, v));
        btn_senior_plus_2.setOnClickListener(v -> increaseSeniorTwo(senior_seekbar_2, v));
        // Same label rule as senior bar 1; submitProperty parses senior_value_2 for the second
        // link key's radius.
        senior_seekbar_2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (layout.getId() != idSlotTwo) {
                    senior_value_2.setText(String.valueOf(progress));
                } else {
                    senior_value_2.setText(String.valueOf(progress + 10) + "%");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        Button btn_senior_minus_3 = layout.findViewById(R.id.btn_senior_minus_3);
        SeekBar senior_seekbar_3 = layout.findViewById(R.id.senior_seekbar_3);
        Button btn_senior_plus_3 = layout.findViewById(R.id.btn_senior_plus_3);
        TextView senior_value_3 = layout.findViewById(R.id.senior_value_3);
        btn_senior_minus_3.setOnClickListener(v -> decreaseSeniorThree(senior_seekbar_3, v));
        btn_senior_plus_3.setOnClickListener(v -> increaseSeniorThree(senior_seekbar_3, v));
        // loadProperty loads the ban percent into this bar as well; its label shows the raw
        // progress without a percent sign.
        senior_seekbar_3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                senior_value_3.setText(String.valueOf(progress));
                banValue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        TextView key_value_1 = layout.findViewById(R.id.key_value_1);
        TextView key_value_2 = layout.findViewById(R.id.key_value_2);
        TextView key_value_3 = layout.findViewById(R.id.key_value_3);
        TextView key_button_1 = layout.findViewById(R.id.key_button_1);
        TextView key_button_2 = layout.findViewById(R.id.key_button_2);
        TextView key_button_3 = layout.findViewById(R.id.key_button_3);
        // Each key button either clears its key or starts a capture, depending on whether its icon
        // is visible.
        key_button_1.setOnClickListener(v -> toggleLinkKeyOne(key_value_1, key_button_1, v));
        key_button_2.setOnClickListener(v -> toggleLinkKeyTwo(key_value_2, key_button_2, v));
        key_button_3.setOnClickListener(v -> toggleShieldKey(key_value_3, key_button_3, v));
        // Hidden icons mean no key is assigned; loadProperty clears linkKeys alongside this reset,
        // so the two stay in step.
        key_value_1.setVisibility(View.GONE);
        key_button_1.setText(context.getString(R.string.str_lib_text_319));
        key_value_2.setVisibility(View.GONE);
        key_button_2.setText(context.getString(R.string.str_lib_text_319));
        key_value_3.setVisibility(View.GONE);
        key_button_3.setText(context.getString(R.string.str_lib_text_319));
        // Ranges and defaults per page id; page 3 gets none.
        switch (layout.getId()) {
            case 1:
                // Page 1 defaults: radius 63 of 126, start delay 1 of 6, link radii 63, ban 50%.
                // Its edge bar resets to 0, and submitProperty stores edge 0 for this page
                // whatever the bar shows.
                seekBar_1.setMax(126);
                seekBar_1.setProgress(63);
                layout.setUnit_1(1f);
                seekBar_2.setMax(6);
                seekBar_2.setProgress(1);
                layout.setUnit_2(1f);
                senior_seekbar_1.setMax(126);
                senior_seekbar_1.setProgress(63);
                senior_value_1.setText(String.valueOf(senior_seekbar_1.getProgress()));
                senior_seekbar_2.setMax(126);
                senior_seekbar_2.setProgress(63);
                senior_value_2.setText(String.valueOf(senior_seekbar_2.getProgress()));
                senior_seekbar_3.setMax(126);
                senior_seekbar_3.setProgress(63);
                senior_value_3.setText(String.valueOf(senior_seekbar_3.getProgress()));
                ben_seekBar_3.setMax(100);
                ben_seekBar_3.setProgress(50);
                ben_value_3.setText(String.valueOf(ben_seekBar_3.getProgress()) + "%");
                edge_dframe_seekBar_3.setMax(126);
                edge_dframe_seekBar_3.setProgress(0);
                edge_dframe_value_3.setText(String.valueOf(edge_dframe_seekBar_3.getProgress()));
                break;
            // Link radius bars run 0..190 and show progress + 10, so the range is 10%..200%. The
            // default 90 reads 100%, which submit saves as radius 63.
            case 2:
                seekBar_1.setMax(126);
                layout.setUnit_1(1f);
                seekBar_2.setMax(126);
                layout.setUnit_2(1f);
                senior_seekbar_1.setMax(190);
                senior_seekbar_1.setProgress(90);
                senior_value_1.setText(String.valueOf(senior_seekbar_1.getProgress() + 10) + "%");
                senior_seekbar_2.setMax(190);
                senior_seekbar_2.setProgress(90);
                senior_value_2.setText(String.valueOf(senior_seekbar_2.getProgress() + 10) + "%");
                // Simple mode starts x and y at different values and unlocked; full mode starts
                // both at 63 and locked.
                if (isSimpleMode) {
                    seekBar_1.setProgress(35);
                    seekBar_2.setProgress(20);
                    layout.setLocking(false);
                } else {
                    seekBar_1.setProgress(63);
                    seekBar_2.setProgress(63);
                    layout.setLocking(true);
                }
                break;
            // Page 4 uses only bar 1, defaulting to a radius of 49 of 126.
            case 4:
                seekBar_1.setMax(126);
                seekBar_1.setProgress(49);
                layout.setUnit_1(1f);
                break;
            // Page 5 differs from page 1 in start delay 0 (saved ×5, so 0..30), ban 0% and edge
            // default 4.
            case 5:
                seekBar_1.setMax(126);
                seekBar_1.setProgress(63);
                layout.setUnit_1(1f);
                seekBar_2.setMax(6);
                seekBar_2.setProgress(0);
                layout.setUnit_2(1f);
                senior_seekbar_1.setMax(126);
                senior_seekbar_1.setProgress(63);
                senior_value_1.setText(String.valueOf(senior_seekbar_1.getProgress()));
                senior_seekbar_2.setMax(126);
                senior_seekbar_2.setProgress(63);
                senior_value_2.setText(String.valueOf(senior_seekbar_2.getProgress()));
                senior_seekbar_3.setMax(126);
                senior_seekbar_3.setProgress(63);
                senior_value_3.setText(String.valueOf(senior_seekbar_3.getProgress()));
                ben_seekBar_3.setMax(100);
                ben_seekBar_3.setProgress(0);
                ben_value_3.setText(String.valueOf(ben_seekBar_3.getProgress()) + "%");
                edge_dframe_seekBar_3.setMax(126);
                edge_dframe_seekBar_3.setProgress(4);
                edge_dframe_value_3.setText(String.valueOf(edge_dframe_seekBar_3.getProgress()));
                break;
        }
        // Refreshes both number labels from current progress, which covers bars whose progress the
        // switch left alone, such as page 3's.
        if (layout.getUnit_1() == 1) {
            value_1.setText(String.valueOf(seekBar_1.getProgress() * (int) layout.getUnit_1()));
        } else {
            DecimalFormat df = new DecimalFormat("##0.00");
            value_1.setText(df.format(seekBar_1.getProgress() * layout.getUnit_1()));
        }
        if (selectedIndex == 0) {
            if (layout.getUnit_2() == 1) {
                value_2.setText(String.valueOf(seekBar_2.getProgress()));
            } else {
                DecimalFormat df = new DecimalFormat("##0.00");
                value_2.setText(df.format(seekBar_2.getProgress() * layout.getUnit_2()));
            }
        } else {
            if (layout.getUnit_2() == 1) {
                value_2.setText(String.valueOf(seekBar_2.getProgress()));
            } else {
                DecimalFormat df = new DecimalFormat("##0.00");
                value_2.setText(df.format(seekBar_2.getProgress() * layout.getUnit_2()));
            }
        }
    }

    /**
     * Page 1 gets its own help text for the first question mark; every other page shares one.
     */
    private void showModeHelp(View v) {
        if (selectedIndex == 0) {
            questionDesc.setText(context.getString(R.string.str_lib_text_223));
        } else {
            questionDesc.setText(context.getString(R.string.str_lib_text_233));
        }
        questionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Help overlays share one text view; onClick hides the overlay again when questionCloseButton
     * is tapped.
     */
    private void showLockHelp(View v) {
        questionDesc.setText(context.getString(R.string.str_lib_text_224));
        questionLayout.setVisibility(View.VISIBLE);
    }

    private void showRadiusHelp(View v) {
        questionDesc.setText(context.getString(R.string.str_lib_text_225));
        questionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Steps the bar up by one within its max and, when locked, sets the partner to the same value;
     * the progress listeners then store both values in the layout.
     */
    private static void increaseLinkedPair(SeekBar seekBar, ExpandRelativeLayout layout, SeekBar secondary, View v) {
        if (seekBar.getProgress() < seekBar.getMax()) {
            seekBar.setProgress(seekBar.getProgress() + 1);
            if (layout.getLocking()) {
                secondary.setProgress(seekBar.getProgress());
            }
        }
    }

    /**
     * Steps down by one and stops at 0, mirroring to the partner when locked.
     */
    private static void decreaseLinkedPair(SeekBar seekBar, ExpandRelativeLayout layout, SeekBar secondary, View v) {
        if (seekBar.getProgress() > 0) {
            seekBar.setProgress(seekBar.getProgress() - 1);
            if (layout.getLocking()) {
                secondary.setProgress(seekBar.getProgress());
            }
        }
    }

    /**
     * Same stepping as increaseLinkedPair, bound to the second bar's plus button with bar 1 as the
     * partner.
     */
    private static void increaseLinkedPairChecked(SeekBar seekBar, ExpandRelativeLayout layout, SeekBar secondary, View v) {
        if (seekBar.getProgress() < seekBar.getMax()) {
            seekBar.setProgress(seekBar.getProgress() + 1);
            if (layout.getLocking()) {
                secondary.setProgress(seekBar.getProgress());
            }
        }
    }

    /**
     * Same stepping as decreaseLinkedPair, bound to the second bar's minus button.
     */
    private static void decreaseLinkedPairChecked(SeekBar seekBar, ExpandRelativeLayout layout, SeekBar secondary, View v) {
        if (seekBar.getProgress() > 0) {
            seekBar.setProgress(seekBar.getProgress() - 1);
            if (layout.getLocking()) {
                secondary.setProgress(seekBar.getProgress());
            }
        }
    }

    /**
     * Plus button of the ban bar, clamped at its max of 100.
     */
    private static void increaseBar(SeekBar seekBar, View v) {
        if (seekBar.getProgress() < seekBar.getMax()) {
            seekBar.setProgress(seekBar.getProgress() + 1);
        }
    }

    /**
     * Minus button of the ban bar, clamped at 0.
     */
    private static void decreaseBar(SeekBar seekBar, View v) {
        if (seekBar.getProgress() > 0) {
            seekBar.setProgress(seekBar.getProgress() - 1);
        }
    }

    /**
     * Plus button of the edge bar, clamped at its max of 126.
     */
    private static void stepUpBar(SeekBar seekBar, View v) {
        if (seekBar.getProgress() < seekBar.getMax()) {
            seekBar.setProgress(seekBar.getProgress() + 1);
        }
    }

    /**
     * Minus button of the edge bar, clamped at 0.
     */
    private static void stepDownBar(SeekBar seekBar, View v) {
        if (seekBar.getProgress() > 0) {
            seekBar.setProgress(seekBar.getProgress() - 1);
        }
    }

    /**
     * Turning the lock on first copies bar 1 into bar 2, so the pair starts equal; the copy runs
     * while still unlocked, so bar 2's listener does not write back into bar 1. Unlocking leaves
     * both values as they are.
     */
    private static void toggleLocking(ExpandRelativeLayout layout, ImageView iv_locking, SeekBar seekBar_2, SeekBar seekBar_1, View v) {
        if (layout.getLocking()) {
            iv_locking.setBackgroundResource(R.drawable.floatingsetting_notlocking);
            layout.setLocking(false);
        } else {
            seekBar_2.setProgress(seekBar_1.getProgress());
            iv_locking.setBackgroundResource(R.drawable.floatingsetting_locking);
            layout.setLocking(true);
        }
    }

    /**
     * Flips the advanced section between shown and gone and swaps the arrow icon to match.
     */
    private static void toggleSection(View view, ImageView imageView, View v) {
        if (view.getVisibility() == View.GONE) {
            imageView.setBackgroundResource(R.drawable.floatingsetting_icon_up);
            view.setVisibility(View.VISIBLE);
        } else {
            imageView.setBackgroundResource(R.drawable.floatingsetting_icon_down);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Steppers for the three advanced bars, each clamped to 0..max; on page 2 the link bars' max
     * of 190 allows up to 200%.
     */
    private static void decreaseSeniorOne(SeekBar seekBar, View v) {
        if (seekBar.getProgress() > 0) {
            seekBar.setProgress(seekBar.getProgress() - 1);
        }
    }

    /**
     * Plus button of advanced bar 1.
     */
    private static void increaseSeniorOne(SeekBar seekBar, View v) {
        if (seekBar.getProgress() < seekBar.getMax()) {
            seekBar.setProgress(seekBar.getProgress() + 1);
        }
    }

    /**
     * Minus button of advanced bar 2.
     */
    private static void decreaseSeniorTwo(SeekBar seekBar, View v) {
        if (seekBar.getProgress() > 0) {
            seekBar.setProgress(seekBar.getProgress() - 1);
        }
    }

    /**
     * Plus button of advanced bar 2.
     */
    private static void increaseSeniorTwo(SeekBar seekBar, View v) {
        if (seekBar.getProgress() < seekBar.getMax()) {
            seekBar.setProgress(seekBar.getProgress() + 1);
        }
    }

    /**
     * Minus button of advanced bar 3, which is loaded with the ban percent.
     */
    private static void decreaseSeniorThree(SeekBar seekBar, View v) {
        if (seekBar.getProgress() > 0) {
            seekBar.setProgress(seekBar.getProgress() - 1);
        }
    }

    /**
     * Plus button of advanced bar 3.
     */
    private static void increaseSeniorThree(SeekBar seekBar, View v) {
        if (seekBar.getProgress() < seekBar.getMax()) {
            seekBar.setProgress(seekBar.getProgress() + 1);
        }
    }

    /**
     * A visible icon means a key is assigned: clearing hides it and drops the staged key under
     * selectedIndex * 10 + 1, e.g. 41 on the fifth page. Otherwise the wait overlay opens and
     * handleKeyPacket fills target 1.
     */
    private void toggleLinkKeyOne(TextView key_value_1, final TextView key_button_1, View v) {
        if (key_value_1.getVisibility() == View.VISIBLE) {
            key_value_1.setVisibility(View.GONE);
            key_button_1.setText(context.getString(R.string.str_lib_text_319));
            linkKeys.remove(selectedIndex * 10 + 1);
        } else {
            waitingForKey = true;
            pendingKeyTarget = 1;
            waitClickLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Second link key, staged under selectedIndex * 10 + 2; the same clear-or-capture rule as the
     * first.
     */
    private void toggleLinkKeyTwo(TextView key_value_2, final TextView key_button_2, View v) {
        if (key_value_2.getVisibility() == View.VISIBLE) {
            key_value_2.setVisibility(View.GONE);
            key_button_2.setText(context.getString(R.string.str_lib_text_319));
            linkKeys.remove(selectedIndex * 10 + 2);
        } else {
            waitingForKey = true;
            pendingKeyTarget = 2;
            waitClickLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike link keys, the shield key is not staged: clearing sets property.shield_key to null at
     * once, before OK or Cancel is pressed.
     */
    private void toggleShieldKey(TextView key_value_3, final TextView key_button_3, View v) {
        if (key_value_3.getVisibility() == View.VISIBLE) {
            key_value_3.setVisibility(View.GONE);
            key_button_3.setText(context.getString(R.string.str_lib_text_319));
            property.shield_key = null;
        } else {
            waitingForKey = true;
            pendingKeyTarget = 3;
            waitClickLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the root overlay, wires the shared controls and adds the root to the WindowManager
     * at once, so the window is on screen before any page exists.
     */
    private void initViews() {
        rootLayout = (RelativeLayout) View.inflate(this.context, R.layout.service_floating_setting_joystick, null);
        listLayout = rootLayout.findViewById(R.id.layout_listview);
        waitClickLayout = rootLayout.findViewById(R.id.layout_wait_click);
        // Tapping the overlay cancels a capture; pendingKeyTarget keeps its value but is not used
        // until the next capture sets it.
        waitClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waitingForKey = false;
                waitClickLayout.setVisibility(View.GONE);
            }
        });
        titleView = (TextView) rootLayout.findViewById(R.id.tv_title);
        cancelView = (TextView) rootLayout.findViewById(R.id.tv_cancel);
        okView = (TextView) rootLayout.findViewById(R.id.tv_ok);
        cancelView.setOnClickListener(this);
        okView.setOnClickListener(this);
        questionLayout = rootLayout.findViewById(R.id.layout_question);
        questionDesc = (TextView) rootLayout.findViewById(R.id.question_desc);
        questionCloseButton = (Button) rootLayout.findViewById(R.id.layout_question_close);
        questionCloseButton.setOnClickListener(this);
        contentLayout = (RelativeLayout) rootLayout.findViewById(R.id.layout_relativeLayout);
        listView = (ListView) rootLayout.findViewById(R.id.listview_1);
        optionAdapter = new FirstLevelAdapter(context, listView, items, 2);
        listView.setAdapter(optionAdapter);
        // Every row click, real or posted by loadProperty, goes through onOptionSelected.
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> onOptionSelected(parent, view, position, id));
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Layout params come from FloatWindowParamManager; removeWindow detaches this same root.
        windowManager.addView(rootLayout, FloatWindowParamManager.getFloatLayoutParam(true, true));
    }

    /**
     * List position p becomes selectedIndex and selects page p + 1. Staged link keys of other
     * pages stay in linkKeys under their own keys, but only this page's keys are submitted.
     */
    private void onOptionSelected(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;
        optionAdapter.selectItem(selectedIndex);
        showSlotPage(position + 1);
    }

    /**
     * Hides the previous page, builds the requested one on first use, then shows it and records it
     * as current.
     */
    private void showSlotPage(int position) {
        if (currentView != null) {
            currentView.setVisibility(View.GONE);
        }
        if (expandLayoutsById.get(position) == null) {
            createExpandLayout(position);
        }
        expandLayoutsById.get(position).setVisibility(View.VISIBLE);
        currentView = expandLayoutsById.get(position);
    }

    /**
     * Cancel hides and reports 111 without data; OK submits first, then hides. Neither one removes
     * the window or unregisters from the bus; removeWindow does that.
     */
    @Override
    public void onClick(View v) {
        if (v == cancelView) {
            hideWindow();
            handler.sendEmptyMessage(111);
        } else if (v == okView) {
            submitProperty();
            hideWindow();
        } else if (v == questionCloseButton) {
            questionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Writes only the visible page's settings into property, chosen by selectedIndex, and sends it
     * as message 102. Fields that page does not own keep their earlier values, so after switching
     * pages the old page's fields stay in place and only type changes.
     */
    private void submitProperty() {
        switch (selectedIndex) {
            case 0:
                this.property.type = 1;
                this.property.radius = expandLayoutsById.get(1).getValue_1();
                this.property.start_delay = expandLayoutsById.get(1).getValue_2();
                // Read from this page's ban bar: progress 50 gives 50 * 127 / 100 = 63, and 100
                // gives 127.
                this.property.ban = ((SeekBar) expandLayoutsById.get(1).findViewById(R.id.ben_seekbar_3)).getProgress() * 127 / 100;
                // Page 1 always saves edge 0, whatever its edge bar shows.
                this.property.edge_dropframe = 0;
                // The link radius is parsed from the label text, not the bar, so the label here
                // has to stay a plain integer. A visible icon implies a staged key, since capture
                // and load always set both.
                if (((TextView) expandLayoutsById.get(1).findViewById(R.id.key_value_1)).getVisibility() == View.VISIBLE) {
                    linkKeys.get(selectedIndex * 10 + 1).radius = Integer.parseInt(((TextView) expandLayoutsById.get(1).findViewById(R.id.senior_value_1)).getText().toString());
                }
                if (((TextView) expandLayoutsById.get(1).findViewById(R.id.key_value_2)).getVisibility() == View.VISIBLE) {
                    linkKeys.get(selectedIndex * 10 + 2).radius = Integer.parseInt(((TextView) expandLayoutsById.get(1).findViewById(R.id.senior_value_2)).getText().toString());
                }
                // Rebuilt in key order from the staged map; if only the second key is set, it ends
                // up at index 0 and reloads into the first key row.
                this.property.r_link_keys.clear();
                if (linkKeys.get(selectedIndex * 10 + 1) != null) {
                    this.property.r_link_keys.add(linkKeys.get(selectedIndex * 10 + 1));
                }
                if (linkKeys.get(selectedIndex * 10 + 2) != null) {
                    this.property.r_link_keys.add(linkKeys.get(selectedIndex * 10 + 2));
                }
                break;
            case 1:
                this.property.type = 4;
                this.property.senty_x = expandLayoutsById.get(2).getValue_1();
                this.property.senty_y = expandLayoutsById.get(2).getValue_2();
                if (((TextView) expandLayoutsById.get(2).findViewById(R.id.key_value_1)).getVisibility() == View.VISIBLE) {
                    // Strips the percent sign and converts back to the 0..63 radius; for example
                    // "150%" gives round(1.5 × 63) = round(94.5) = 95.
                    String seniorval = ((TextView) expandLayoutsById.get(2).findViewById(R.id.senior_value_1)).getText().toString().replace("%", "");
                    int val = Integer.parseInt(seniorval);
                    linkKeys.get(selectedIndex * 10 + 1).radius = Math.round((val / 100f) * 63f);
                }
                if (((TextView) expandLayoutsById.get(2).findViewById(R.id.key_value_2)).getVisibility() == View.VISIBLE) {
                    String seniorval = ((TextView) expandLayoutsById.get(2).findViewById(R.id.senior_value_2)).getText().toString().replace("%", "");
                    int val = Integer.parseInt(seniorval);
                    linkKeys.get(selectedIndex * 10 + 2).radius = Math.round((val / 100f) * 63f);
                }
                this.property.r_link_keys.clear();
                if (linkKeys.get(selectedIndex * 10 + 1) != null) {
                    this.property.r_link_keys.add(linkKeys.get(selectedIndex * 10 + 1));
                }
                if (linkKeys.get(selectedIndex * 10 + 2) != null) {
                    this.property.r_link_keys.add(linkKeys.get(selectedIndex * 10 + 2));
                }
                break;
            // Page 3 saves only its type.
            case 2:
                this.property.type = 2;
                break;
            // Page 4 saves type and radius only.
            case 3:
                this.property.type = 6;
                this.property.radius = expandLayoutsById.get(4).getValue_1();
                break;
            case 4:
                this.property.type = 11;
                this.property.radius = expandLayoutsById.get(5).getValue_1();
                // Bar progress × 5, e.g. 3 becomes a start delay of 15.
                this.property.start_delay = expandLayoutsById.get(5).getValue_2() * 5;
                this.property.ban = ((SeekBar) expandLayoutsById.get(5).findViewById(R.id.ben_seekbar_3)).getProgress() * 127 / 100;
                // The edge bar progress is saved unchanged, 0..126.
                this.property.edge_dropframe = ((SeekBar) expandLayoutsById.get(5).findViewById(R.id.edge_dframe_seekbar_3)).getProgress();
                if (((TextView) expandLayoutsById.get(5).findViewById(R.id.key_value_1)).getVisibility() == View.VISIBLE) {
                    linkKeys.get(selectedIndex * 10 + 1).radius = Integer.parseInt(((TextView) expandLayoutsById.get(5).findViewById(R.id.senior_value_1)).getText().toString());
                }
                if (((TextView) expandLayoutsById.get(5).findViewById(R.id.key_value_2)).getVisibility() == View.VISIBLE) {
                    linkKeys.get(selectedIndex * 10 + 2).radius = Integer.parseInt(((TextView) expandLayoutsById.get(5).findViewById(R.id.senior_value_2)).getText().toString());
                }
                this.property.r_link_keys.clear();
                if (linkKeys.get(selectedIndex * 10 + 1) != null) {
                    this.property.r_link_keys.add(linkKeys.get(selectedIndex * 10 + 1));
                }
                if (linkKeys.get(selectedIndex * 10 + 2) != null) {
                    this.property.r_link_keys.add(linkKeys.get(selectedIndex * 10 + 2));
                }
                break;
        }
        // The handler receives the same property object this window edits.
        Message msg = new Message();
        msg.what = 102;
        msg.obj = property;

        handler.sendMessage(msg);
    }

    /**
     * Only changes visibility; after removeWindow rootLayout is null, so only the VersionUtils
     * call runs.
     */
    public void showWindow() {
        VersionUtils.onShow(this.context);
        if (rootLayout != null) {
            rootLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the view attached and the bus registration active, so a later showWindow can bring the
     * window back.
     */
    public void hideWindow() {
        VersionUtils.onHide(this.context);
        if (rootLayout != null) {
            rootLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Unregisters from the bus, then detaches and drops the root view. A second call finds
     * rootLayout null and skips the detach and the onHide call.
     */
    public void removeWindow() {
        unregisterEventBus();
        if (rootLayout != null) {
            rootLayout.setVisibility(View.GONE);
            windowManager.removeView(rootLayout);
            this.windowManager = null;
            this.rootLayout = null;
            VersionUtils.onHide(this.context);
        }
    }

    /**
     * Turns a key packet into key ids and assigns the first id to the pending target. Packets are
     * dropped unless a capture is waiting and KeyCodeProtocol accepts them; a packet that yields
     * no ids leaves the overlay open for the next one.
     */
    public void handleKeyPacket(byte[] value) {
        if (!waitingForKey) {
            return;
        }
        if (!KeyCodeProtocol.isKeyPacket(value)) {
            return;
        }
        // Bytes 4, 5, 8 and 9 are read as unsigned values through & 0xff.
        int keyboard_1 = value[4] & 0xff;
        int keyboard_2 = value[5] & 0xff;
        int keyboard_3 = value[8] & 0xff;
        int keyboard_4 = value[9] & 0xff;
        List<Integer> changedKeys = new ArrayList<>();
        // Modes 0 and 2 report buttons as bit flags, mode 1 as single codes
        if (DeviceSettings.getInstance().getDeviceMode() == 0 || DeviceSettings.getInstance().getDeviceMode() == 2) {
            // Ids are appended in check order and only the first one is used: byte 4 = 0x05 yields
            // [0, 2] and id 0 wins, while byte 4 = 0x40 with byte 5 = 0x01 yields [8, 6], because
            // bit 0x40 is checked after byte 5's lowest bit.
            if ((keyboard_1 & 0x01) != 0) {
                changedKeys.add(0);
            }
            if ((keyboard_1 & 0x02) != 0) {
                changedKeys.add(1);
            }
            if ((keyboard_1 & 0x04) != 0) {
                changedKeys.add(2);
            }
            if ((keyboard_1 & 0x08) != 0) {
                changedKeys.add(3);
            }
            if ((keyboard_1 & 0x10) != 0) {
                changedKeys.add(4);
            }
            if ((keyboard_1 & 0x20) != 0) {
                changedKeys.add(5);
            }
            if ((keyboard_1 & 0x80) != 0) {
                changedKeys.add(7);
            }
            if ((keyboard_2 & 0x01) != 0) {
                changedKeys.add(8);
            }
            if ((keyboard_1 & 0x40) != 0) {
                changedKeys.add(6);
            }
            if ((keyboard_2 & 0x02) != 0) {
                changedKeys.add(9);
            }
            if ((keyboard_2 & 0x04) != 0) {
                changedKeys.add(10);
            }
            if ((keyboard_2 & 0x08) != 0) {
                changedKeys.add(11);
            }
            if ((keyboard_2 & 0x10) != 0) {
                changedKeys.add(12);
            }
            if ((keyboard_2 & 0x20) != 0) {
                changedKeys.add(13);
            }
            if ((keyboard_2 & 0x40) != 0) {
                changedKeys.add(14);
            }
            if ((keyboard_2 & 0x80) != 0) {
                changedKeys.add(15);
            }
            if ((keyboard_3 & 0x10) != 0) {
                changedKeys.add(18);
            }
            if ((keyboard_3 & 0x08) != 0) {
                changedKeys.add(19);
            }
            if ((keyboard_3 & 0x01) != 0) {
                changedKeys.add(20);
            }
            if ((keyboard_4 & 0x01) != 0) {
                changedKeys.add(37);
            }
            if ((keyboard_4 & 0x02) != 0) {
                changedKeys.add(38);
            }
            if ((keyboard_4 & 0x04) != 0) {
                changedKeys.add(39);
            }
            if ((keyboard_4 & 0x08) != 0) {
                changedKeys.add(40);
            }
            if ((keyboard_4 & 0x10) != 0) {
                changedKeys.add(41);
            }
            if ((keyboard_4 & 0x20) != 0) {
                changedKeys.add(42);
            }
        } else if (DeviceSettings.getInstance().getDeviceMode() == 1) {
            // This exact combination of bytes is ignored outright and ends no capture.
            if (keyboard_2 == 0 && keyboard_3 == 0 && keyboard_4 == Integer.parseInt("80", 16)) {
                return;
            }
            // Byte 5 is taken as an id unchanged, so whenever it is non-zero it comes first and
            // wins.
            if (keyboard_2 != 0) {
                changedKeys.add(keyboard_2);
            }
            // Bytes 8 and 9 are compared as whole values here, not as bit masks, so byte 8 = 0x03
            // matches none of these checks.
            if (keyboard_3 == Integer.parseInt("01", 16) || keyboard_3 == Integer.parseInt("10", 16)) {
                changedKeys.add(109);
            }
            if (keyboard_3 == Integer.parseInt("02", 16) || keyboard_3 == Integer.parseInt("20", 16)) {
                changedKeys.add(108);
            }
            if (keyboard_3 == Integer.parseInt("04", 16) || keyboard_3 == Integer.parseInt("40", 16)) {
                changedKeys.add(111);
            }
            if (keyboard_3 == Integer.parseInt("08", 16) || keyboard_3 == Integer.parseInt("80", 16)) {
                changedKeys.add(110);
            }
            if (keyboard_4 == Integer.parseInt("81", 16)) {
                changedKeys.add(100);
            }
            if (keyboard_4 == Integer.parseInt("82", 16)) {
                changedKeys.add(101);
            }
            if (keyboard_4 == Integer.parseInt("84", 16)) {
                changedKeys.add(102);
            }
            if (keyboard_4 == Integer.parseInt("90", 16)) {
                changedKeys.add(103);
            }
            if (keyboard_4 == Integer.parseInt("88", 16)) {
                changedKeys.add(104);
            }
            if (keyboard_4 == Integer.parseInt("a0", 16)) {
                changedKeys.add(105);
            }
            if (keyboard_4 == Integer.parseInt("c0", 16)) {
                changedKeys.add(106);
            }
        }
        // A device mode other than 0, 1 or 2 yields no ids, so the capture stays open.
        if (changedKeys.size() != 0) {
            switch (pendingKeyTarget) {
                case 1:
                    // A new link key starts at radius 63, but the page's bar is not moved, and on
                    // OK the radius is taken from the bar's label anyway.
                    CFGSubPropertyJSLinkKey key = new CFGSubPropertyJSLinkKey();
                    key.key_id = changedKeys.get(0);
                    key.key = KeyConfigMapper.convertKey(changedKeys.get(0),keyboardType);
                    key.radius = 63;
                    // Staged for the current page only; the page that displays it is selectedIndex
                    // + 1.
                    linkKeys.put(selectedIndex * 10 + 1, key);
                    ((TextView) expandLayoutsById.get(selectedIndex + 1).findViewById(R.id.key_value_1)).setVisibility(View.VISIBLE);
                    ((TextView) expandLayoutsById.get(selectedIndex + 1).findViewById(R.id.key_value_1)).setBackgroundResource(KeyConfigMapper.getKeyIconRes(changedKeys.get(0),deviceType,keyboardType));
                    ((TextView) expandLayoutsById.get(selectedIndex + 1).findViewById(R.id.key_button_1)).setText(context.getString(R.string.str_lib_text_315));
                    break;
                case 2:
                    CFGSubPropertyJSLinkKey key2 = new CFGSubPropertyJSLinkKey();
                    key2.key_id = changedKeys.get(0);
                    key2.key = KeyConfigMapper.convertKey(changedKeys.get(0),keyboardType);
                    key2.radius = 63;
                    linkKeys.put(selectedIndex * 10 + 2, key2);
                    ((TextView) expandLayoutsById.get(selectedIndex + 1).findViewById(R.id.key_value_2)).setVisibility(View.VISIBLE);
                    ((TextView) expandLayoutsById.get(selectedIndex + 1).findViewById(R.id.key_value_2)).setBackgroundResource(KeyConfigMapper.getKeyIconRes(changedKeys.get(0),deviceType,keyboardType));
                    ((TextView) expandLayoutsById.get(selectedIndex + 1).findViewById(R.id.key_button_2)).setText(context.getString(R.string.str_lib_text_315));
                    break;
                case 3:
                    // Written straight into property, so the change is already there before OK is
                    // pressed.
                    property.shield_key = new CFGSubPropertyKey();
                    property.shield_key.key_id = changedKeys.get(0);
                    property.shield_key.key = KeyConfigMapper.convertKey(changedKeys.get(0),keyboardType);
                    ((TextView) expandLayoutsById.get(selectedIndex + 1).findViewById(R.id.key_value_3)).setVisibility(View.VISIBLE);
                    ((TextView) expandLayoutsById.get(selectedIndex + 1).findViewById(R.id.key_value_3)).setBackgroundResource(KeyConfigMapper.getKeyIconRes(changedKeys.get(0),deviceType,keyboardType));
                    ((TextView) expandLayoutsById.get(selectedIndex + 1).findViewById(R.id.key_button_3)).setText(context.getString(R.string.str_lib_text_315));
                    break;
                case 4:
                    // The key is stored by name; setupChangeRadius converts the name back for its
                    // icon in the same way.
                    String keyName = KeyConfigMapper.convertKey(changedKeys.get(0),keyboardType);
                    property.keyRadiusChange = keyName;
                    int resId = KeyConfigMapper.getKeyIconRes(KeyConfigMapper.convertKey(keyName,keyboardType),deviceType,keyboardType);
                    ImageView iv = expandLayoutsById.get(selectedIndex + 1).findViewById(R.id.iv_change_radius);
                    iv.setVisibility(View.VISIBLE);
                    iv.setImageResource(resId);
                    TextView tv_change_radius = expandLayoutsById.get(selectedIndex + 1).findViewById(R.id.tv_change_radius);
                    tv_change_radius.setText(R.string.delete);
                    // The add action becomes a delete action; clearRadiusKey switches it back.
                    tv_change_radius.setOnClickListener(v -> {
                        onRadiusKeyClick(tv_change_radius,iv,v);
                    });
                    break;
            }
            // The capture ends only when a key id was found.
            waitingForKey = false;
            waitClickLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Delete action bound after a capture; it does the same as onRadiusDeleteClick.
     */
    private void onRadiusKeyClick(TextView tv_change_radius, ImageView iv, View v) {
        clearRadiusKey(tv_change_radius,iv);
    }

    /**
     * Blanks keyRadiusChange, which setupChangeRadius reads as no key assigned, hides the icon and
     * rebinds the button to start a new capture.
     */
    private void clearRadiusKey(TextView tv_change_radius, ImageView iv) {
        property.keyRadiusChange = "";
        tv_change_radius.setText(R.string.add);
        iv.setVisibility(View.GONE);
        bindRadiusAdd(tv_change_radius);
    }
}
