/*
 * Robolectric tests for SyncConfigActivity, whose local list comes from the config file
 * FileDownloader saves for GAME and whose cloud list comes from a CloudServer started per test.
 * setUp clears the config folder, resets the DeviceSettings singleton and saves one local config
 * titled Alpha. open() reaches the screen by clicking through GameSettingActivity, so the intent
 * carries the extras that screen really sends, then waits for Alpha to be listed. The helpers find
 * rows by their shown name, click views inside them, press ConfirmDialog buttons found by fragment
 * tag, and treat any showing latest dialog as the loading indicator; each click idles the main
 * looper so posted work runs before the next step.
 */
package com.tormeren.main.ui.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tormeren.base.widget.ConfirmDialog;
import com.tormeren.data.DataConstant;
import com.tormeren.data.bean.CFGEntity;
import com.tormeren.data.bean.CFGEntityList;
import com.tormeren.download.FileDownloader;
import com.tormeren.keymap.DeviceSettings;
import com.tormeren.main.R;
import com.tormeren.main.ui.game_setting.GameSettingActivity;
import com.tormeren.net.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cloudstub.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SyncConfigTest {

    /**
     * Package under which the local configs are saved; the share result must name it.
     */
    private static final String GAME = "com.example.starracer";

    private CloudServer cloud;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer(0).start();
        System.setProperty(ApiClient.SERVER_PROPERTY, cloud.baseUrl());
        // Granted so the storage permission does not block reading or writing the config files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // listFiles gives null when the folder does not exist, hence the empty array.
        File[] old = new File(DataConstant.CONFIG_PATH).listFiles();
        for (File file : old == null ? new File[0] : old) {
            file.delete();
        }
        // DeviceSettings is a singleton that outlives a test, so device and mode are reset each
        // time.
        DeviceSettings.getInstance().setConnectedDevice(null, false);
        DeviceSettings.getInstance().setDeviceMode(0);
        CFGEntityList list = new CFGEntityList();
        list.gamepadList.add(new CFGEntity());
        list.gamepadList.get(0).title = "Alpha";
        FileDownloader.saveConfigList(GAME, list);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** Opens the sync screen the way the settings screen does, or in share mode. */
    private void open(boolean share) throws Exception {
        Activity settings = Robolectric.buildActivity(GameSettingActivity.class).setup().get();
        ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The default true makes this fail both when the settings screen asks for share mode and
        // when it leaves the extra out.
        assertFalse(intent.getBooleanExtra("sync_config_share", true));
        // The captured intent is reused with the test's own share flag.
        activity = Robolectric.buildActivity(SyncConfigActivity.class, intent.putExtra("sync_config_share", share)).setup().get();
        waitFor(() -> names(R.id.rv_local_config).contains("Alpha"));
    }

    /**
     * Unlike idleFor, idle() runs only work that is already due; 300 rounds of 10 ms give about 3
     * s before the assertion fails.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private List<View> rows(int listId) {
        // The list view's first child holds another view whose children are the rows; every child
        // counts as a row.
        ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(listId)).getChildAt(0)).getChildAt(0);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private List<String> names(int listId) {
        List<String> names = new ArrayList<>();
        for (View row : rows(listId)) {
            // Every row must contain a TextView with id tv_name, or this throws.
            names.add(((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    private void click(int listId, String name, int viewId) {
        // indexOf gives -1 when no row shows the name, and get(-1) then throws, so the name must
        // already be listed.
        rows(listId).get(names(listId).indexOf(name)).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answer(String tag, int button) {
        // The dialog is found by the tag it was shown with, such as upload, delete or download.
        ConfirmDialog dialog = (ConfirmDialog) activity.getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean loading() {
        // Any dialog still showing counts as loading, not only a progress dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void uploadedConfigShowsInTheCloudAndDownloadsBackAfterALocalDelete() throws Exception {
        open(false);
        TextView game = (TextView) rows(R.id.rv_content).get(0);
        // The primary colour marks the first game as the selected one.
        assertEquals(activity.getColor(R.color.colorPrimary), game.getCurrentTextColor());
        waitFor(() -> !loading());

        click(R.id.rv_local_config, "Alpha", R.id.iv_upload_download);
        answer("upload", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> names(R.id.rv_cloud_config).contains("Alpha"));
        // The cloud list starts with Drift keys from the server and gains Alpha after the upload.
        assertEquals(List.of("Drift keys", "Alpha"), names(R.id.rv_cloud_config));

        click(R.id.rv_local_config, "Alpha", R.id.iv_delete);
        answer("delete", DialogInterface.BUTTON_POSITIVE);
        // Deleting the only local config empties the file and hides the local detail panel; the
        // cloud panel is then opened by hand.
        waitFor(() -> FileDownloader.loadConfigList(GAME).gamepadList.isEmpty()
                && activity.findViewById(R.id.ll_local_config_detail).getVisibility() == View.GONE);
        activity.findViewById(R.id.ll_cloud_config).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_cloud_config_detail).getVisibility());

        click(R.id.rv_cloud_config, "Alpha", R.id.iv_upload_download);
        // Downloading Alpha back must restore it both in the list and in the saved file.
        answer("download", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> names(R.id.rv_local_config).equals(List.of("Alpha")) && !loading());
        assertEquals("Alpha", FileDownloader.loadConfigList(GAME).gamepadList.get(0).title);
    }

    @Test
    public void renameRefusesAOneCharacterName() throws Exception {
        open(false);
        click(R.id.rv_local_config, "Alpha", R.id.iv_rename);
        // The rename dialog is the latest dialog and starts filled with the current title.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.et_name);
        assertEquals("Alpha", name.getText().toString());
        name.setText("B");
        dialog.findViewById(R.id.tv_confirm).performClick();
        // A one-character name is refused with a toast and the dialog stays open; Beta is then
        // accepted, closes it and is saved.
        assertEquals(activity.getString(R.string.atleast_2_lenght), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        name.setText("Beta");
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> names(R.id.rv_local_config).equals(List.of("Beta")));
        assertEquals("Beta", FileDownloader.loadConfigList(GAME).gamepadList.get(0).title);
    }

    @Test
    public void shareModeReturnsTheChosenConfig() throws Exception {
        open(true);
        // Share mode hides the upload and download icon.
        assertEquals(View.GONE, activity.findViewById(R.id.iv_upload_download).getVisibility());
        click(R.id.rv_local_config, "Alpha", R.id.tv_share);
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result carries the config's id, title, game package and pad version, and the config
        // is uploaded to the shared_configs collection.
        assertEquals("1", result.getStringExtra("community_send_config_id"));
        assertEquals("Alpha", result.getStringExtra("community_send_config_name"));
        assertEquals(GAME, result.getStringExtra("community_send_game_package_name"));
        assertEquals(0, result.getIntExtra("community_send_game_pad_version", -1));
        assertEquals("Alpha", cloud.collection("shared_configs").get(0).getAsJsonObject().get("title").getAsString());
    }

    @Test
    public void aCancelledDownloadDoesNotRunOnTheNextLocalChange() throws Exception {
        open(false);
        waitFor(() -> names(R.id.rv_cloud_config).contains("Drift keys"));
        // The download is asked for and then cancelled.
        click(R.id.rv_cloud_config, "Drift keys", R.id.iv_upload_download);
        answer("download", DialogInterface.BUTTON_NEGATIVE);

        click(R.id.rv_local_config, "Alpha", R.id.iv_delete);
        answer("delete", DialogInterface.BUTTON_POSITIVE);
        // A local delete reloads the lists; no request may reach the download endpoint, so the
        // cancelled download was not kept and replayed.
        waitFor(() -> FileDownloader.loadConfigList(GAME).gamepadList.isEmpty() && !loading());
        assertTrue(cloud.requests("/android/v1/cloud_configs/download").isEmpty());
    }

    @Test
    public void anotherGameStartsWithNoTickedConfigs() throws Exception {
        // A second game with its own config Zeta; Alpha is ticked under the first game before
        // switching.
        CFGEntityList other = new CFGEntityList();
        other.gamepadList.add(new CFGEntity());
        other.gamepadList.get(0).title = "Zeta";
        FileDownloader.saveConfigList("com.example.zgame", other);
        open(false);
        waitFor(() -> !loading());
        activity.findViewById(R.id.tv_local_edit).performClick();
        rows(R.id.rv_local_config).get(0).findViewById(R.id.cb_check).performClick();

        // The second row of rv_content is the other game.
        rows(R.id.rv_content).get(1).performClick();
        waitFor(() -> names(R.id.rv_local_config).equals(List.of("Zeta")) && !loading());
        activity.findViewById(R.id.tv_local_edit).performClick();
        activity.findViewById(R.id.tv_local_remove).performClick();
        // Removing with nothing ticked gives the please-choose toast, so Alpha's tick did not
        // carry over.
        assertEquals(activity.getString(R.string.please_choose_config), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editModeDeletesTheTickedCloudConfigs() throws Exception {
        open(false);
        waitFor(() -> names(R.id.rv_cloud_config).contains("Drift keys") && !loading());
        activity.findViewById(R.id.ll_cloud_config).performClick();
        activity.findViewById(R.id.tv_cloud_edit).performClick();
        View row = rows(R.id.rv_cloud_config).get(0);
        // In cloud edit mode the per-row delete icon is hidden, and removing with nothing ticked
        // is refused with a toast.
        assertEquals(View.GONE, row.findViewById(R.id.iv_delete).getVisibility());
        activity.findViewById(R.id.tv_cloud_remove).performClick();
        assertEquals(activity.getString(R.string.please_choose_config), ShadowToast.getTextOfLatestToast());

        row.findViewById(R.id.cb_check).performClick();
        activity.findViewById(R.id.tv_cloud_remove).performClick();
        // Lets the confirm dialog fragment be added before answer() looks it up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        answer("delete", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> names(R.id.rv_cloud_config).isEmpty() && !loading());
        assertEquals(0, cloud.collection("cloud_configs").size());
    }
}
