/*
 * Runs the app under Robolectric from a plain main method. main puts the backend address and any
 * credentials into system properties, runs the nested Screens test through JUnit, and exits with
 * its outcome. Screens redirects ApiRequests, builds the launcher and captures it. With
 * credentials, it then signs in, waits for the started activity, builds that activity and captures
 * it too. The tests reuse useBackend and typeLogin.
 */
package com.mivafen.ats.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.mivafen.ats.R;
import com.mivafen.ats.activities.LoginActivity;
import com.mivafen.ats.api.ApiRequests;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import fleetbackend.FleetBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: the fleet backend's address is the setting fleet.backend.url,
 * by default the stand-in in stubs/ started here on 127.0.0.1; the launcher activity is created
 * through Robolectric and its screen written to target/login.png. With a customer, a user and a
 * password as arguments it signs in and writes the next screen to target/main.png.
 */
public class AppStart {

    /** Points every URL of ApiRequests at the given base instead of the one they name. */
    public static void useBackend(String base) throws IllegalAccessException {
        // Every public field of ApiRequests must be a static String, since each is read with a
        // null target and cast.
        for (Field field : ApiRequests.class.getFields()) {
            String url = (String) field.get(null);
            field.set(null, base + url.substring(url.indexOf('/', "https://".length())));
        }
    }

    /** Types the credentials into the launcher screen and presses Login. */
    public static void typeLogin(Activity login, String customer, String user, String password) {
        ((EditText) login.findViewById(R.id.loginActivityEditTestCustomerName)).setText(customer);
        ((EditText) login.findViewById(R.id.loginActivityEditTestUsername)).setText(user);
        ((EditText) login.findViewById(R.id.loginActivityEditTestPassword)).setText(password);
        // performClick runs the button's handler at once on the calling thread.
        login.findViewById(R.id.loginActivityButtonLogin).performClick();
    }

    public static void main(String[] args) {
        if (System.getProperty("fleet.backend.url") == null) {
            // Used only when no address is set: the backend starts here and its base URL goes into
            // the property that Screens reads.
            System.setProperty("fleet.backend.url", FleetBackend.start(0).baseUrl());
        }
        if (args.length == 3) {
            // The three arguments are joined with newlines into one property and split again in
            // Screens.start, so no argument may contain a newline.
            System.setProperty("start.login", String.join("\n", args));
        }
        // JUnitCore runs Screens under RobolectricTestRunner, which supplies the Android
        // environment that main alone lacks.
        Result result = new JUnitCore().run(Screens.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Prints each failure's trace above, then exits with 0 only if the test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screens {
        @Test
        public void start() throws Exception {
            useBackend(System.getProperty("fleet.backend.url"));
            // setup takes the activity through create, start, resume and making it visible.
            Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            writePng(login, "target/login.png");
            String credentials = System.getProperty("start.login");
            if (credentials == null) {
                return;
            }
            String[] values = credentials.split("\n");
            typeLogin(login, values[0], values[1], values[2]);
            Intent next = null;
            // Polls up to 500 times at 20 ms, about 10 s, idling the main looper so the login
            // callbacks run.
            for (int i = 0; i < 500 && next == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(login).getNextStartedActivity();
            }
            // If no activity was started, the login screen is captured as it stands, under
            // main.png.
            if (next == null) {
                writePng(login, "target/main.png");
                return;
            }
            Activity main = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
            // A fixed 100 rounds of about 2 s in total let the new screen finish loading before
            // the capture.
            for (int i = 0; i < 100; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            writePng(main, "target/main.png");
        }

        private static void writePng(Activity activity, String path) throws Exception {
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; the native graphics mode makes
            // drawing produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(path)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("wrote " + path);
        }
    }
}
