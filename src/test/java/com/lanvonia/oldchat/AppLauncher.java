/*
 * Starts the stub chat server through an anonymous AppTestBase, optionally registers and stores a
 * session user, launches LoginActivity and follows it to whichever activity it went on to, then
 * prints that screen's texts and renders its decor view to a PNG. The server is stopped in the
 * finally block even when launching or drawing throws. main runs the same method through JUnitCore
 * and turns the result into the process exit code.
 */
package com.lanvonia.oldchat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.lanvonia.oldchat.ui.LoginActivity;

/**
 * The start: runs the chat server replacement from stubs/ and the launcher activity under
 * Robolectric, prints the texts the screen shows and writes a screenshot. With -Dsession=<phone>
 * that user is registered on the server and stored as the session first, so the launcher opens
 * the main screen. Not a test (its name doesn't match Surefire's patterns); run it with
 * {@code mvn -q test -Dtest=AppLauncher}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // AppTestBase is abstract, so an empty anonymous subclass is enough to use its instance
        // helpers. This class does not extend it, so its @Before and @After methods are called by
        // hand here.
        AppTestBase app = new AppTestBase() { };
        app.startServer();
        try {
            String phone = System.getProperty("session", "");
            if (phone.length() > 0) {
                // An empty or absent session property skips this step, so the launcher starts with
                // no stored session.
                app.storeSession(app.registerUser(phone, "Me"));
            }
            app.start(LoginActivity.class);
            AppTestBase.settle();
            // currentActivity starts the activity the launcher asked for, if any, so the texts and
            // the screenshot show the screen the user would end on.
            Activity shown = app.currentActivity();
            System.out.println("Screen: " + shown.getClass().getSimpleName());
            System.out.print(AppTestBase.texts(shown.getWindow().getDecorView()));
            View root = shown.getWindow().getDecorView();
            // The bitmap size comes from the laid-out decor view, so it follows the @Config
            // qualifiers: 360x640 dp at xhdpi is 720x1280 pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File(System.getProperty("screenshot", "target/screenshots/launch.png"));
            // getAbsoluteFile is taken first so that a bare file name still has a parent directory
            // to create.
            out.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
        } finally {
            app.stopServer();
        }
    }

    public static void main(String[] args) {
        // Set before runClasses so it is in place when the Robolectric runner starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Exit code 0 only when the run had no failures, 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
