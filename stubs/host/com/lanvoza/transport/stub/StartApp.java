/*
 * Stands in for a phone (the host) under Robolectric: starts the app from its launcher against the
 * stand-in server, does the host's part for a set time (runs the main looper, the app's background
 * tasks and the services it starts, gives a device location), then saves a picture of the screen
 * to target/screen.png and prints the texts on screen.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.lanvoza.transport.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    private static final Queue<Runnable> TASKS = new ConcurrentLinkedQueue<>();

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        TransitServer server = TransitServer.start(0);
        System.setProperty("transport.server", server.origin());
        Application app = RuntimeEnvironment.getApplication();

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TransitData.Stop stop = server.data().stops.get(0);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(stop.lat + 0.0005);
            location.setLongitude(stop.lon + 0.0005);
            location.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(provider, location);
        }

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        takeTasks();
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();

        host(() -> false, 15000);

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png. Texts on screen:");
        printTexts(decor);
        server.stop();
    }

    /**
     * From now on the app's background tasks wait for the host's turn, as on a phone's one worker
     * for them.
     */
    public static void takeTasks() {
        TASKS.clear();
        ShadowPausedAsyncTask.overrideExecutor(TASKS::add);
    }

    /**
     * Whether background tasks or services of the app are waiting for the host.
     */
    public static boolean busy() {
        return !TASKS.isEmpty() || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
    }

    /**
     * The host's part until the condition holds or the time is up: runs the app's next background
     * task on a worker, then the services the app started, each to its end, then the main looper
     * as time passes. Returns whether the condition held.
     */
    public static boolean host(BooleanSupplier until, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Runnable task = TASKS.poll();
            if (task != null) {
                Thread worker = new Thread(task);
                worker.start();
                worker.join(30000);
            } else {
                Thread.sleep(10);
            }
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return true;
    }

    /**
     * Runs every service the app asked the host to start, as a phone would, each to its end.
     */
    @SuppressWarnings("unchecked")
    public static void runServices() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
                long end = System.currentTimeMillis() + 30000;
                while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
                    Thread.sleep(5);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
