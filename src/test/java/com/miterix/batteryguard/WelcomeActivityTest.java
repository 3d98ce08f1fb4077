/*
 * Robolectric tests for WelcomeActivity. Each test builds the activity and answers its permission
 * request, either by granting both permissions up front or through refuse. It then advances the
 * looper clock with idle and checks which activity, if any, was started next and whether the
 * splash is finishing. refuse also asserts that coarse location and storage are requested
 * together, in that order.
 */
package com.miterix.batteryguard;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.miterix.batteryguard.UiTestSupport.clickText;
import static com.miterix.batteryguard.UiTestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.airbnb.lottie.LottieAnimationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** The splash: permissions, the Lottie animation, the move to MainActivity, and Back. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.miterix.batteryguard") // the splash time follows the looper clock
public class WelcomeActivityTest {
    /**
     * Class name compared with the component of the next started activity.
     */
    private static final String MAIN = "com.miterix.batteryguard.MainActivity";
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetBatteryGuard();
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * results must give location first and storage second, matching the asserted request order.
     */
    private WelcomeActivity refuse(int... results) {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION, WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return activity;
    }

    /**
     * Drains the started-activity queue, skipping intents with no explicit component, and returns
     * the first class name it finds, or null. Each call consumes what it reads, so a later call
     * sees only later starts.
     */
    private String nextActivity() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                return intent.getComponent().getClassName();
            }
        }
        return null;
    }

    @Test
    public void withBothPermissionsTheSplashPlaysThenOpensMain() {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, WRITE_EXTERNAL_STORAGE);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // With both permissions already granted, no request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        idle(400);
        LottieAnimationView splash = activity.findViewById(R.id.font_view);
        // Up to 1000 passes of idle(0), each with a 5 ms real sleep, give the loading thread time
        // before isAnimating is checked.
        for (int i = 0; i < 1000 && splash.getComposition() == null; i++) {
            idle(0); // the composition loads on a background thread
        }
        assertTrue(splash.isAnimating());
        // idle(0) does not move the clock, so the checks fall at 400 + 2600 = 3000 ms, when
        // nothing has started yet, and at 4000 ms, when MainActivity has started and the splash is
        // finishing.
        idle(2600);
        assertNull(nextActivity());
        idle(1000);
        assertEquals(MAIN, nextActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusingLocationThenContinueOpensMain() {
        // Location refused and storage granted brings up a dialog; its cancel button still leads
        // on to MainActivity.
        WelcomeActivity activity = refuse(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        clickText(ShadowDialog.getLatestDialog(), app.getString(R.string.app_permission_cancel));
        idle(4500);
        assertEquals(MAIN, nextActivity());
    }

    @Test
    public void refusingLocationThenExitLeaves() {
        WelcomeActivity activity = refuse(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        // The confirm button of the same dialog finishes the splash at once, and nothing is
        // started even after 4500 ms.
        clickText(ShadowDialog.getLatestDialog(), app.getString(R.string.app_permission_confirm));
        assertTrue(activity.isFinishing());
        idle(4500);
        assertNull(nextActivity());
    }

    @Test
    public void refusingOnlyStorageGoesOnWithoutDialog() {
        refuse(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        // A refusal of storage alone shows no dialog, and the normal delay still leads to
        // MainActivity.
        assertNull(ShadowDialog.getLatestDialog());
        idle(4500);
        assertEquals(MAIN, nextActivity());
    }

    @Test
    public void backDuringTheSplashCancelsTheMove() {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, WRITE_EXTERNAL_STORAGE);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Back at 1500 ms, before the move, finishes the activity, and no start follows within the
        // next 4000 ms.
        idle(1500);
        activity.onBackPressed();
        idle(4000);
        assertTrue(activity.isFinishing());
        assertNull(nextActivity());

        // Back right after the permission answer, before the start timer fires
        shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION, WRITE_EXTERNAL_STORAGE);
        // Both permissions are revoked just before this, so the second activity asks again and
        // refuse finds a request to answer. The earlier nextActivity call has already drained the
        // queue.
        activity = refuse(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        idle(100);
        activity.onBackPressed();
        idle(4500);
        assertNull(nextActivity());
    }
}
