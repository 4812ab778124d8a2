/*
 * Shows one step of a device connection flow as an animated image, an action line, an optional
 * notice and an optional button, picked by a step number and a device id. initView looks up the
 * child views in the layout named by getLayoutId, and setup relies on those lookups having run.
 * For steps 1 to 6 the image, action and notice come from the DeviceResources lookup for that step
 * and device, while step 7 uses fixed resources chosen right here. A button tap hands the stored
 * id and step to the OperateListener.
 */
package com.tormeren.device_manager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormeren.base.util.BaseView;
import com.tormeren.device_manager.R;
import com.tormeren.device_manager.DeviceResources;
import com.tormeren.device_manager.ui.device_connect.ConnectStepInfo;
import com.tormeren.image.ImageLoader;

public class DeviceConnectionShowView extends BaseView {

    private TextView actionText;
    private TextView noticeText;
    private TextView actionButton;
    private LinearLayout gifLayout;

    private ImageView iconView;

    /**
     * Kept from the last setup call so a button tap reports the screen it was pressed on.
     */
    private int deviceId;

    /**
     * Step number from the last setup call; it is sent back with deviceId when the button is
     * tapped, even for a step with no branch.
     */
    private int state;

    /**
     * Receives button taps; it stays null until setOperateListener is called, and taps are dropped
     * while it is null.
     */
    private OperateListener operateListener;

    public DeviceConnectionShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.device_layout_connection_show_view;
    }

    @Override
    protected void initView(AttributeSet attrs) {
        // Target for the images that ImageLoader loads in every step that sets an image.
        iconView = findViewById(R.id.iv_gif);

        actionText = findViewById(R.id.tv_action);
        noticeText = findViewById(R.id.tv_notice);
        actionButton = findViewById(R.id.tv_action_click);
        gifLayout = findViewById(R.id.ll_gif_layout);

        // Registered once, but the handler reads deviceId and state at tap time, so the listener
        // always gets the values of the latest setup call, not those present when the listener was
        // registered.
        actionButton.setOnClickListener(v -> onActionClick(v));
    }

    /**
     * Passes back the device id and state last given to setup. Without a listener the tap is
     * dropped.
     */
    private void onActionClick(View v) {
        if (null != operateListener) {
            operateListener.onActiveStateClick(deviceId, state);
        }
    }

    /**
     * Both values are stored before the switch, so they update even for a state with no branch.
     * States 1 to 7 are handled; any other state leaves the screen as it was. States 1 and 2 use
     * the right background, and 3 to 7 use the error background. The notice and the button start
     * as on a new view, shown and hidden, so nothing stays from an earlier state.
     */
    public void setup(int deviceId, int state) {
        this.deviceId = deviceId;
        this.state = state;
        noticeText.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.GONE);
        switch (state) {
            case 1:
                // Only this case hides the notice.
                noticeText.setVisibility(View.GONE);
                // The ConnectStepInfo gives gif, action and notice for this step and device; step
                // 1 uses only gif and action because its notice is hidden.
                ConnectStepInfo item1Info = DeviceResources.item1Info(deviceId);
                ImageLoader.getInstance().load(getContext(), iconView, item1Info.gif);
                actionText.setText(item1Info.action);
                gifLayout.setBackgroundResource(R.drawable.device_connection_right_bg);
                break;
            case 2:
                // Step 2 shows the notice on the right background and never shows a button,
                // whatever the device id.
                ConnectStepInfo item2Info = DeviceResources.item2Info(deviceId);
                ImageLoader.getInstance().load(getContext(), iconView, item2Info.gif);
                actionText.setText(item2Info.action);
                noticeText.setText(item2Info.notice);
                gifLayout.setBackgroundResource(R.drawable.device_connection_right_bg);

                break;
            case 3:
                ConnectStepInfo item3Info = DeviceResources.item3Info(deviceId);
                ImageLoader.getInstance().load(getContext(), iconView, item3Info.gif);
                actionText.setText(item3Info.action);
                noticeText.setText(item3Info.notice);
                gifLayout.setBackgroundResource(R.drawable.device_connection_error_bg);
                // Only device id 5 gets a button in this state.
                if (deviceId == 5) {
                    // The cancel-match label; a tap still reports state 3 with device id 5, so the
                    // listener tells this button from the others by the pair.
                    actionButton.setText(R.string.click_cancel_match);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setBackgroundResource(R.drawable.device_connection_action_click_bg);
                }
                break;
            case 4:
                // Step 4 is the only error step that never shows a button, for any device id.
                ConnectStepInfo item4Info = DeviceResources.item4Info(deviceId);
                ImageLoader.getInstance().load(getContext(), iconView, item4Info.gif);
                actionText.setText(item4Info.action);
                noticeText.setText(item4Info.notice);
                gifLayout.setBackgroundResource(R.drawable.device_connection_error_bg);
                break;
            case 5:
                ConnectStepInfo item5Info = DeviceResources.item5Info(deviceId);
                ImageLoader.getInstance().load(getContext(), iconView, item5Info.gif);
                actionText.setText(item5Info.action);
                noticeText.setText(item5Info.notice);
                gifLayout.setBackgroundResource(R.drawable.device_connection_error_bg);
                // Both branches show the button with the same background and differ only in the
                // label: setup(5, 5) shows the retry label, while setup(2, 5) or any other id
                // shows cancel match.
                if (deviceId == 5) {
                    actionButton.setText(R.string.click_update_again);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setBackgroundResource(R.drawable.device_connection_action_click_bg);
                } else {
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setBackgroundResource(R.drawable.device_connection_action_click_bg);
                    actionButton.setText(R.string.click_cancel_match);
                }
                break;
            case 6:
                ConnectStepInfo item6Info = DeviceResources.item6Info(deviceId);
                ImageLoader.getInstance().load(getContext(), iconView, item6Info.gif);
                actionText.setText(item6Info.action);
                noticeText.setText(item6Info.notice);
                gifLayout.setBackgroundResource(R.drawable.device_connection_error_bg);
                // Device ids 0, 1, 2 and 6 get the retry button and 5 hides the whole view. Any
                // other id has none.
                switch (deviceId) {
                    case 0:
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setBackgroundResource(R.drawable.device_connection_action_click_bg);
                        actionButton.setText(R.string.click_update_again);
                        break;
                    case 1:
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setBackgroundResource(R.drawable.device_connection_action_click_bg);
                        actionButton.setText(R.string.click_update_again);
                        break;
                    case 2:
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setBackgroundResource(R.drawable.device_connection_action_click_bg);
                        actionButton.setText(R.string.click_update_again);
                        break;
                    case 5:
                        // Hides this whole view, not only the button. setup never makes it
                        // visible again.
                        setVisibility(View.GONE);
                        break;
                    case 6:
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setBackgroundResource(R.drawable.device_connection_action_click_bg);
                        actionButton.setText(R.string.click_update_again);
                        break;
                }
                break;
            case 7:
                // Step 7 uses no ConnectStepInfo. Ids 3, 4 and 7 get fixed text, notice and image
                // plus a retry button; ids 0, 1, 2, 5 and 6 hide the whole view; any other id
                // keeps the old text and image and only the background changes.
                gifLayout.setBackgroundResource(R.drawable.device_connection_error_bg);
                switch (deviceId) {
                    case 0:
                        // As with id 5 in step 6, this hides the whole view and no later setup
                        // call shows it again.
                        setVisibility(View.GONE);
                        break;
                    case 1:
                        setVisibility(View.GONE);
                        break;
                    case 2:
                        setVisibility(View.GONE);
                        break;
                    case 3:
                        actionText.setText(R.string.action_7_str4);
                        noticeText.setText(R.string.notice_7_str4);
                        // Here the loader gets a drawable resource id rather than the gif field of
                        // a ConnectStepInfo, so the image for setup(3, 7) is device_item7_4, for
                        // id 4 device_item7_5 and for id 7 device_item7_7.
                        ImageLoader.getInstance().load(getContext(), iconView, R.drawable.device_item7_4);
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setBackgroundResource(R.drawable.device_connection_action_click_bg);
                        actionButton.setText(R.string.click_update_again);
                        break;
                    case 4:
                        actionText.setText(R.string.action_7_str5);
                        noticeText.setText(R.string.notice_7_str5);
                        ImageLoader.getInstance().load(getContext(), iconView, R.drawable.device_item7_5);
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setBackgroundResource(R.drawable.device_connection_action_click_bg);
                        actionButton.setText(R.string.click_update_again);
                        break;
                    case 5:
                        setVisibility(View.GONE);
                        break;
                    case 6:
                        setVisibility(View.GONE);
                        break;
                    case 7:
                        actionText.setText(R.string.action_7_str7);
                        noticeText.setText(R.string.notice_7_str7);
                        ImageLoader.getInstance().load(getContext(), iconView, R.drawable.device_item7_7);
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setBackgroundResource(R.drawable.device_connection_action_click_bg);
                        actionButton.setText(R.string.click_update_again);
                        break;
                }
                break;
        }
    }

    /**
     * Replaces any earlier listener; passing null makes later taps do nothing.
     */
    public void setOperateListener(OperateListener operateListener) {
        this.operateListener = operateListener;
    }

    /**
     * Callback for the single button; the state tells which label was shown, e.g. state 5 with id
     * 5 meant retry and with any other id cancel match.
     */
    public interface OperateListener {
        void onActiveStateClick(int deviceId, int state);
    }
}
