/*
 * Checks the settings screen and the pages it leads to; setUp opens SettingsFragment by clicking
 * the settings text on the home screen. Rows are reached by fixed view ids and clicked through
 * click(), which climbs to the nearest ancestor with a click listener and then idles. Web pages
 * are checked through the ShadowWebView's last loaded URL, with the fragment's WebViewClient
 * called directly to simulate page start, load errors and finish. Stored values are read back from
 * the BatteryGuard singleton.
 */
package com.miterix.batteryguard;

import static com.miterix.batteryguard.UiTestSupport.findText;
import static com.miterix.batteryguard.UiTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;

import com.miterix.batteryguard.pub.BatteryGuard;
import com.miterix.batteryguard.web.AboutFragment;
import com.miterix.batteryguard.web.SettingsFragment;
import com.miterix.batteryguard.web.WebFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;

/** Settings, About and the web page, reached from the home screen's settings tile. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private Application app;
    private MainActivity activity;
    private BatteryGuard guard;

    @Before
    public void setUp() {
        activity = UiTestSupport.startMain().get();
        app = RuntimeEnvironment.getApplication();
        guard = BatteryGuard.getInstance(app);
        click(findText(screen(), app.getString(R.string.app_settings)));
        assertTrue(current() instanceof SettingsFragment);
    }

    private View screen() {
        return activity.findViewById(R.id.base_main);
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.base_main);
    }

    /** A request of the page: its own (main frame) or one of its images. */
    private static WebResourceRequest request(boolean mainFrame) {
        // Every proxy method returns the boolean mainFrame, so isForMainFrame() reports the chosen
        // value; only boolean-returning methods may be called on it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    private static void click(View view) {
        // Labels often have no listener of their own, so the walk climbs to the first ancestor
        // with one; some ancestor must have a listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(100);
    }

    @Test
    public void rechargeBelowOffersFivePercentsAndStoresTheChoice() {
        click(screen().findViewById(260));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // 20% is checked by default; picking 40% closes the dialog and stores both the percent and
        // its index, 2.
        assertTrue(((RadioButton) findText(dialog.getWindow().getDecorView(), "20%")).isChecked());
        findText(dialog.getWindow().getDecorView(), "40%").performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        assertEquals(40, guard.getMinimumPercent());
        assertEquals(2, guard.getMinimumPercentIndex());
        assertNotNull(findText(screen().findViewById(260), "40%"));
    }

    @Test
    public void restoreResetsTheSettingsAndTheHomeTilesFollow() {
        // Non-default values set first, so the reset is visible.
        guard.setChargeMode(2);
        guard.setMinimumPercent("50%", 1);
        click(screen().findViewById(256));
        assertEquals(app.getString(R.string.app_settings_restore_message), ShadowToast.getTextOfLatestToast());
        // Restore brings the mode back to 0 and the minimum to 20.
        assertEquals(0, guard.getChargeMode());
        assertEquals(20, guard.getMinimumPercent());
        activity.onBackPressed();
        idle(100);
        // Back on the home screen the mode tile shows the auto-mode text again, so the tiles read
        // the reset mode when redrawn.
        assertNotNull(findText(screen(), app.getString(R.string.app_menu_mode_auto)));
    }

    @Test
    public void checkForUpdatesStartsTheUpdateService() {
        // Drops the intents started at startup so the search below starts from this click.
        shadowOf(app).clearStartedServices();
        click(screen().findViewById(259));
        Intent intent;
        // Skips other started services until CHECK_VERSION; if none carries it, the intent turns
        // null and the test fails.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!"com.miterix.bg.update.action.CHECK_VERSION".equals(intent.getAction()));
        assertEquals(DefaultUpdateService.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void productInfoLoadsTheWebPageWithTheModelTheLoadingTipAndTheFallback() {
        click(screen().findViewById(257));
        assertTrue(current() instanceof WebFragment);
        WebView webView = screen().findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("http://www.vendor.example/product?model=" + Build.BRAND, shadow.getLastLoadedUrl());
        WebViewClient client = shadow.getWebViewClient();
        // Called directly: page start shows the loading tip.
        client.onPageStarted(webView, shadow.getLastLoadedUrl(), null);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertNotNull(findText(tip.getWindow().getDecorView(), app.getString(R.string.app_loading)));
        // a missing image keeps the page; the page's own failure shows the fallback
        client.onReceivedError(webView, request(false), null);
        // An image's error keeps both the tip and the page.
        assertTrue(tip.isShowing());
        assertEquals("http://www.vendor.example/product?model=" + Build.BRAND, shadow.getLastLoadedUrl());
        // A main-frame error dismisses the tip and loads the bundled index.html.
        client.onReceivedError(webView, request(true), null);
        assertFalse(tip.isShowing());
        assertEquals("file:///android_asset/index.html", shadow.getLastLoadedUrl());
        String title = webView.getTitle();
        // Page finish puts the WebView's title into the screen's views.
        client.onPageFinished(webView, shadow.getLastLoadedUrl());
        assertNotNull(findText(screen(), title));
    }

    @Test
    public void aboutShowsNameAndVersionAndItsHelpLinkOpensTheHelpPage() {
        click(screen().findViewById(258));
        assertTrue(current() instanceof AboutFragment);
        assertNotNull(findText(screen(), "Battery Guard 2.0"));
        click(screen().findViewById(R.id.user_read));
        assertTrue(current() instanceof WebFragment);
        WebView webView = screen().findViewById(R.id.webView);
        assertEquals("http://www.app-help.example/help?model=" + Build.BRAND, shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(true), null);
        // The help page falls back to help.html on a main-frame error, as the product page does.
        assertEquals("file:///android_asset/help.html", shadowOf(webView).getLastLoadedUrl());
    }
}
