/*
 * The start: runs the app under Robolectric as a user would see it. Starts the cloud stand-in on
 * 127.0.0.1, the Application (routes, float-window service with the gamepad stand-in paired) and
 * the launcher activity, prints the texts on screen and saves screenshots of the first page and
 * the device page to target/app-start.png and target/app-start-device.png.
 * Run with `mvn -B test -Dtest=AppStart` (it is not part of the test suite).
 */
package appstart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormeren.float_window.FloatWindowService;
import com.tormeren.main.R;
import com.tormeren.main.ui.main.MainActivity;
import com.tormeren.net.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import cloudstub.CloudServer;
import gamepadstub.Gamepad;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        CloudServer cloud = new CloudServer(0).start();
        System.setProperty(ApiClient.SERVER_PROPERTY, cloud.baseUrl());
        try {
            // The gamepad is paired with the phone; the float-window service the Application
            // started connects it.
            new Gamepad("Wasp A", "AA:BB:CC:DD:EE:01", "5.8.0.0").pairedAsInputDevice();
            Application app = RuntimeEnvironment.getApplication();
            Robolectric.buildService(FloatWindowService.class, shadowOf(app).getNextStartedService()).create();
            Gamepad.runFor(3000);
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Gamepad.runFor(1000);
            View root = activity.getWindow().getDecorView();
            System.out.println("On screen:");
            print(root);
            screenshot(root, new File("target/app-start.png"));
            activity.findViewById(R.id.ll_device_manager).performClick();
            Gamepad.runFor(2000);
            System.out.println("Device page:");
            print(root);
            screenshot(root, new File("target/app-start-device.png"));
        } finally {
            cloud.stop();
        }
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }

    private static void screenshot(View root, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
