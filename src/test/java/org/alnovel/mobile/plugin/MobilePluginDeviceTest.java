/*
 * Calls MobilePlugin's non-card actions through Start.exec on a freshly started MainActivity and
 * checks their effects through Robolectric shadows: preferences, device features, the soft
 * keyboard, debug mode, the secure window flag and settings screens. Messages pushed to the page
 * are read back as evaluated JavaScript. That needs the bridge switched to evaluation mode first,
 * through reflection on SystemWebViewEngine. One test calls an action from a second thread, then
 * idles the main looper so anything posted to it runs before the check.
 */
package org.alnovel.mobile.plugin;

import static org.alnovel.mobile.plugin.MobilePluginCardTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.List;

import org.alnovel.mobile.MainActivity;
import org.alnovel.mobile.Start;
import org.alnovel.mobile.log.LogLevel;
import org.alnovel.mobile.log.LogTag;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The plugin's page and device jobs, as the page calls them, on MainActivity as it starts
 */
@RunWith(RobolectricTestRunner.class)
public class MobilePluginDeviceTest {

    private MainActivity activity;

    @Before
    public void startActivity() {
        activity = Start.start().get();
    }

    /** Turns on the bridge that sends JavaScript to the page by evaluating it, as the page's cordova.js does */
    private void openBridge() throws Exception {
        // The queue is a private engine field, so reflection opens it. In this mode, sent messages
        // show up as JavaScript the WebView shadow can return.
        Field queue = SystemWebViewEngine.class.getDeclaredField("nativeToJsMessageQueue");
        queue.setAccessible(true);
        // 3: EvalBridgeMode
        ((NativeToJsMessageQueue) queue.get(activity.getWebView().getEngine())).setBridgeMode(3);
    }

    /** The last JavaScript the page was sent */
    private String sentToPage() {
        // String.valueOf turns a missing script into the text null, so the contains checks never
        // throw.
        return String.valueOf(shadowOf((WebView) activity.getWebView().getView()).getLastEvaluatedJavascript());
    }

    @Test
    public void savesAndGetsPreferences() throws Exception {
        // savePreference answers the text true, and an unknown name gives a null message.
        assertEquals("true", ok("savePreference", "[\"server\", \"localhost\"]"));
        assertEquals("localhost", ok("getPreference", "[\"server\"]"));
        assertNull(ok("getPreference", "[\"unknown\"]"));
    }

    @Test
    public void tellsTheDeviceFeatures() throws Exception {
        String[][] features = {{"isSupportNfc", PackageManager.FEATURE_NFC},
                {"isSupportCamera", PackageManager.FEATURE_CAMERA}, {"isSupportBluetooth", PackageManager.FEATURE_BLUETOOTH}};
        for (String[] feature : features) {
            // Each feature is switched on and then off through the package manager shadow, and the
            // answer must follow the current value both times.
            shadowOf(activity.getPackageManager()).setSystemFeature(feature[1], true);
            assertEquals("true", ok(feature[0], "[]"));
            shadowOf(activity.getPackageManager()).setSystemFeature(feature[1], false);
            assertEquals("false", ok(feature[0], "[]"));
        }
    }

    @Test
    public void hidesTheKeyboardOfTheFocusedView() throws Exception {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View page = activity.getWebView().getView();
        // With no view focused, hideKeyBoard leaves the keyboard shown. It hides only once the
        // page holds the focus.
        keyboard.showSoftInput(page, 0);
        Start.exec("hideKeyBoard", "[]");
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        shadowOf(activity).setCurrentFocus(page);
        Start.exec("hideKeyBoard", "[]");
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void tellsThePageWhenTheKeyboardHides() throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        int bottom = root.getBottom();
        // 200 dp converted to pixels with the display density.
        int keyboard = (int) (200 * activity.getResources().getDisplayMetrics().density);
        openBridge();
        // Growing the root by that height and firing the layout callback must not notify the page.
        // Shrinking it back must send onHideKeyBoard().
        root.setBottom(bottom + keyboard);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(sentToPage().contains("onHideKeyBoard();"));
        root.setBottom(bottom);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(sentToPage().contains("onHideKeyBoard();"));
    }

    @Test
    public void setsDebug() throws Exception {
        // setDebug(true) must set FLAG_KEEP_SCREEN_ON and loglevel 2, and setDebug(false) loglevel
        // 4. The DEBUG entry logged after false must not reach Android's log, so the last
        // MobilePlugin line is still "debug on".
        Start.exec("setDebug", "[true]");
        LogLevel.DEBUG.log(LogTag.MobilePlugin, "debug on");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("2", MainActivity.get().getWebView().getPreferences().getString("loglevel", null));
        Start.exec("setDebug", "[false]");
        LogLevel.DEBUG.log(LogTag.MobilePlugin, "debug off");
        assertEquals("4", MainActivity.get().getWebView().getPreferences().getString("loglevel", null));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MobilePlugin");
        assertEquals("debug on", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void disablesScreenCaptureFromTheBridgeThread() throws Exception {
        // The thread stores its exception here, because an exception in another thread would not
        // fail the test.
        final Exception[] thrown = new Exception[1];
        // The page's calls reach the plugin on the bridge thread, not on the UI thread
        Thread bridge = new Thread(() -> {
            try {
                Start.exec("disableScreenCapture", "[]");
            } catch (Exception e) {
                thrown[0] = e;
            }
        });
        bridge.start();
        // join waits for the call, then idling the main looper runs whatever it posted before
        // FLAG_SECURE is checked.
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(thrown[0]);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void opensSettings() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // wifi and nfc_settings open their settings screens, while bluetooth starts nothing.
        Start.exec("openSettings", "[\"wifi\"]");
        assertEquals("android.settings.WIFI_SETTINGS", shadow.getNextStartedActivity().getAction());
        Start.exec("openSettings", "[\"nfc_settings\"]");
        assertEquals("android.settings.NFC_SETTINGS", shadow.getNextStartedActivity().getAction());
        Start.exec("openSettings", "[\"bluetooth\"]");
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void cordovaReportsAnUnknownAction() throws Exception {
        openBridge();
        // Calls PluginManager.exec rather than Start.exec, so Cordova itself answers the page when
        // MobilePlugin does not handle the action, with callback1 and success false.
        MainActivity.get().getWebView().getPluginManager().exec("MobilePlugin", "unknown", "callback1", "[]");
        // status 7: INVALID_ACTION
        assertTrue(sentToPage().contains("'callback1',false,7"));
    }
}
