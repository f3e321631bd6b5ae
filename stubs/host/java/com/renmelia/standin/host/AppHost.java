/*
 * Stand-in for the device: the host that runs the app here is Robolectric. This class does the
 * host's part of the start and no more: it starts the server stand-in (stubs/server), points the
 * app's endpoints at it, launches LauncherActivity as a launcher would, runs the main looper,
 * follows the screens the app opens, prints the one in front and writes its picture to
 * target/screens/.
 */
package com.renmelia.standin.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.activities.LauncherActivity;
import com.renmelia.standin.server.StandInServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {

    public static void main(String[] args) throws Exception {
        StandInServer server = StandInServer.start(Integer.getInteger("standin.port", 8087));
        System.setProperty("standin.api", server.apiUrl());
        System.setProperty("standin.hms", server.hmsUrl());
        System.out.println("[host] server stand-in: API " + server.apiUrl() + ", HMS " + server.hmsUrl());
        org.junit.runner.Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("[host] failed: " + failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs inside Robolectric's sandbox, with HailoDriverApplication created from the manifest. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {

        @Test
        public void launch() throws Exception {
            HailoDriverApplication app = (HailoDriverApplication) RuntimeEnvironment.getApplication();
            app.getPreferences().setApiEndpoint(System.getProperty("standin.api"));
            app.getPreferences().setHmsEndpoint(System.getProperty("standin.hms"));

            Activity front = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            long steps = Long.getLong("host.seconds", 5) * 20;
            for (long i = 0; i < steps; i++) {
                SystemHost.step(50);
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    // Unlike a device, the previous activity is not paused or stopped when the
                    // next one is built. Only the newest is tracked as the front screen, and only
                    // its picture is written.
                    front = Robolectric.buildActivity(screen, next).setup().get();
                    System.out.println("[host] opened " + screen.getName());
                }
                Thread.sleep(50);
            }
            System.out.println("[host] in front: " + front.getClass().getName());
            writePicture(front);
        }

        private static void writePicture(Activity activity) throws Exception {
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File(System.getProperty("screens.dir", "target/screens"));
            dir.mkdirs();
            File file = new File(dir, activity.getClass().getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[host] picture: " + file.getPath());
        }
    }
}
