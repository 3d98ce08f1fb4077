package com.miterix.batteryguard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.miterix.peers.BatterySwitchPeer;
import com.miterix.peers.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The start (not a test): starts the app in Robolectric the way the system does, from the launcher
 * activity in the manifest, with the user granting the permissions it asks for. It plays the system's
 * part only: it creates the activities and services the app asks for and lets time pass, until
 * MainActivity shows the home screen and a minute more (-Dstart.wait, looper-clock ms); then it
 * prints the screen's texts and saves PNGs in the build directory: start-splash.png,
 * start-home.png, and start-dialog.png when a dialog is over the home screen.
 * Stand-ins running (stubs/peers): the BLE battery switch "Batt-A" in range, with the charger
 * plugged in through it once the home screen shows (the phone's battery at -Dbattery.level, 76 by
 * default; Bluetooth on), and the update server (its settings: -Dupdate.server.answer=FILE,
 * -Dupdate.server.root=DIR, -Dupdate.server.port). Choreographer frames are paused to the looper
 * clock, so the splash animation does not run the clock ahead; the app's own
 * System.currentTimeMillis follows that clock too (instrumentedPackages), starting at today.
 * -Dstart.log=true prints the app's log.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 *        -Dupdate.server.answer=stubs/peers/update/bgver.json -Dupdate.server.root=stubs/peers/update
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.miterix.batteryguard")
public class StartApp {

    private Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private BatterySwitchPeer batterySwitch;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        if (Boolean.getBoolean("start.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        UpdateServer updateServer = UpdateServer.fromSettings();
        batterySwitch = new BatterySwitchPeer(app, "Batt-A", "00:11:22:33:44:0A");
        batterySwitch.level = Integer.getInteger("battery.level", 76);
        batterySwitch.sendBattery();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bindableServices();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> welcome = Robolectric.buildActivity(activityClass(launch), launch).setup();
        grantRequestedPermissions(welcome.get());
        pass(1000);
        save(welcome.get().getWindow(), "start-splash.png");

        ActivityController<? extends Activity> main = null;
        for (int i = 0; i < 100 && main == null; i++) {
            pass(100);
            Intent next = shadowOf(app).getNextStartedActivity();
            // the permission request went to the system's own activity, already answered above
            if (next != null && next.getComponent() != null) {
                welcome.pause().stop().destroy();
                main = Robolectric.buildActivity(activityClass(next), next).setup();
            }
        }
        if (main == null) {
            throw new AssertionError("the splash did not move on");
        }
        batterySwitch.plugCharger(true);
        pass(Long.getLong("start.wait", 60000));
        System.out.println("Screen of " + main.get().getClass().getSimpleName() + ":");
        printTexts(main.get().getWindow().getDecorView(), "  ");
        save(main.get().getWindow(), "start-home.png");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog over it:");
                printTexts(dialog.getWindow().getDecorView(), "  ");
                save(dialog.getWindow(), "start-dialog.png");
            }
        }
        // the user's own inputs, one after another, each followed by two seconds and a picture
        String[] inputs = System.getProperty("start.input", "").split(",");
        for (int i = 0; i < inputs.length; i++) {
            if (inputs[i].trim().isEmpty()) {
                continue;
            }
            input(main.get(), inputs[i].trim());
            pass(2000);
            Window top = topWindow(main.get());
            System.out.println("After \"" + inputs[i].trim() + "\":");
            printTexts(top.getDecorView(), "  ");
            save(top, "start-input-" + (i + 1) + ".png");
        }
        updateServer.stop();
    }

    /**
     * One input of the user: "Back" presses Back, "drag:N" drags the ruler on screen N steps to the
     * left (higher values; negative to the right), "hot:T" makes the battery T (0.1 °C), anything
     * else taps the view that shows that text.
     */
    private void input(Activity activity, String input) {
        View top = topWindow(activity).getDecorView();
        if (input.equalsIgnoreCase("Back")) {
            Dialog dialog = topDialog();
            if (dialog != null) {
                dialog.onBackPressed();
            } else {
                activity.onBackPressed();
            }
        } else if (input.startsWith("drag:")) {
            View ruler = shown(top, null, com.miterix.batteryguard.widget.RulerView.class);
            float dx = Integer.parseInt(input.substring(5)) * 10 * activity.getResources().getDisplayMetrics().density;
            long t = SystemClock.uptimeMillis();
            ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
            ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200 - dx, 10, 0));
            ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200 - dx, 10, 0));
        } else if (input.startsWith("hot:")) {
            batterySwitch.temperature = Integer.parseInt(input.substring(4));
            batterySwitch.sendBattery();
        } else {
            View view = shown(top, input, TextView.class);
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
        }
    }

    /** The window of the shown dialog on top, or the activity's. */
    private static Window topWindow(Activity activity) {
        Dialog dialog = topDialog();
        return dialog != null ? dialog.getWindow() : activity.getWindow();
    }

    private static Dialog topDialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                top = dialog;
            }
        }
        return top;
    }

    private static View shown(View top, String text, Class<? extends View> type) {
        View view = find(top, text, type);
        if (view == null) {
            throw new AssertionError("nothing on screen shows " + (text != null ? "\"" + text + "\"" : type.getSimpleName()));
        }
        return view;
    }

    /** The first visible view of the type, showing the text when one is given. */
    private static View find(View view, String text, Class<? extends View> type) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view) && (text == null
                || text.equalsIgnoreCase(((TextView) view).getText().toString().trim()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The user answers the permission request with "allow". */
    private void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        System.out.println("Permissions asked and granted: " + Arrays.toString(request.requestedPermissions));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * As the system does for bindService: a binding to one of the manifest's services reaches the
     * service's own binder; the service is created when the connection is first used.
     */
    private void bindableServices() throws Exception {
        for (android.content.pm.ServiceInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            final Intent intent = new Intent().setComponent(new ComponentName(app, info.name));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), new Binder() {
                private IBinder bound;

                @Override
                public IInterface queryLocalInterface(String descriptor) {
                    if (bound == null) {
                        bound = service(intent).get().onBind(intent);
                    }
                    return bound == null ? null : bound.queryLocalInterface(descriptor);
                }
            });
        }
    }

    /** The one instance of a service, created on first use. */
    private ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        return controller;
    }

    /**
     * Lets time pass on the main looper, lets the app's own threads catch up, and delivers each
     * startService to its service.
     */
    private void pass(long millis) throws Exception {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent() != null) {
                    service(intent).get().onStartCommand(intent, 0, ++startId);
                }
            }
        }
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = null;
        if (view instanceof TextView) {
            text = ((TextView) view).getText();
        } else if (view instanceof com.robinhood.ticker.TickerView) {
            text = ((com.robinhood.ticker.TickerView) view).getText();
        }
        if (text != null && text.length() > 0) {
            System.out.println(indent + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    /** Draws the window's decor view into a PNG in the build directory. */
    private static void save(Window window, String fileName) throws Exception {
        View decor = window.getDecorView();
        if (decor.getWidth() == 0) {
            // a window shown since the last frame: laid out here, as the next frame would
            int width = decor.getResources().getDisplayMetrics().widthPixels;
            int height = decor.getResources().getDisplayMetrics().heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("build.dir", "target"), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
