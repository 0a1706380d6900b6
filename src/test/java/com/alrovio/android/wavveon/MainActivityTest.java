/*
 * Robolectric tests drive MainActivity against a local HTTPS server: each test starts the server
 * with no registered devices, runs the app's AsyncTasks inline and turns System.exit into a
 * SecurityException, so every network call completes inside launch and the app's exit can be
 * caught with assertThrows. A test registers the device's MAC, launches the activity with or
 * without the Wavve package installed, then checks the toasts, the portal WebView, or the activity
 * started after the delay, along with the forms the server recorded.
 */
package com.alrovio.android.wavveon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.alrovio.android.wavveon.scheduler.Utils;

import java.security.Permission;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import vendor.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The tests read the MAC through the same helper the app uses, so the key registered with the
     * server matches the "mac" field the app posts, even when that value is "".
     */
    private final String mac = Utils.GetMacAddress();

    @Before
    public void setUp() throws Exception {
        VendorServer.start();
        // The app's background calls run in turn on the test's thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // System.exit(0) throws a SecurityException instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException();
            }
        });
    }

    @After
    public void tearDown() {
        // The real security manager is restored before the server is stopped, so JUnit can shut
        // down normally and port 443 is free for the next test's start.
        System.setSecurityManager(null);
        VendorServer.stop();
    }

    // Opens MainActivity as the TV launcher does, on a device with or without the Wavve app.
    private static Activity launch(boolean wavveInstalled) {
        // When this is false no package is installed, so the app sees no Wavve app; the version
        // "6.1.0" is the value the subscriber test expects the app to post.
        if (wavveInstalled) {
            PackageInfo wavve = new PackageInfo();
            wavve.packageName = Global.WAVVEON_packagename;
            wavve.versionName = "6.1.0";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wavve);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        // setup() runs create, start and resume, and the inline executor means the confirm and
        // check calls have already returned when this line finishes.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static WebView portal(Activity activity) {
        WebView webView = (WebView) shadowOf(activity).getContentView();
        assertEquals("https://ott.vendor.example/Auth/portal.php?service=wavveon", shadowOf(webView).getLastLoadedUrl());
        return webView;
    }

    // After the confirm check the app waits 2 s, then starts packagename/classname and exits.
    private static void expectLaunch(Activity activity, String packagename, String classname) {
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // Nothing may start before the delay; idling the main looper for 2 s runs the delayed
        // task, whose exit throws, yet the activity it started first stays recorded for the check
        // below.
        assertThrows(SecurityException.class, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)));
        assertEquals(new ComponentName(packagename, classname), shadowOf(activity).getNextStartedActivity().getComponent());
    }

    // The start (README): prints what the user sees on a box that the vendor doesn't know.
    @Test
    public void start() {
        Activity activity = launch(true);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        assertEquals("로딩중입니다..", ShadowToast.getTextOfLatestToast());
        WebView webView = portal(activity);
        System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("interface"));
    }

    @Test
    public void subscriberLaunchesTheActivityTheServerNames() {
        VendorServer.register(mac, true, "com.example.tv", "com.example.tv.Home");
        expectLaunch(launch(true), "com.example.tv", "com.example.tv.Home");
        // The server keeps only the last form per path, so these checks read the single request of
        // each kind.
        assertEquals("6.1.0", VendorServer.received.get("/API/php/isconfirmuser.php").get("wavveappversion"));
        assertEquals(mac, VendorServer.received.get("/API/php/checkWavveOn.php").get("mac"));
    }

    @Test
    public void userWithoutSubscriptionIsToldThenLaunched() {
        VendorServer.register(mac, false, Global.WAVVEON_packagename, Global.WAVVEON_classname);
        expectLaunch(launch(true), Global.WAVVEON_packagename, Global.WAVVEON_classname);
        assertEquals("웨이브온 서비스 고객이 아닙니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bridgeGivesDeviceAndRelaunches() throws Exception {
        Activity activity = launch(true);
        // The bridge's methods are called by reflection, by the same names that the portal page's
        // script uses on window['interface'].
        Object bridge = shadowOf(portal(activity)).getJavascriptInterface("interface");
        Class<?> type = bridge.getClass();
        assertEquals(mac, type.getMethod("getDeviceId").invoke(bridge));
        assertEquals("android-wavvon1.1", type.getMethod("getAgent").invoke(bridge));
        type.getMethod("alert", String.class).invoke(bridge, "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        type.getMethod("launchService").invoke(bridge);
        assertTrue(activity.isFinishing());
        // filterEquals compares action, categories, data and component, so the relaunch must reuse
        // the launcher intent.
        assertTrue(activity.getIntent().filterEquals(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void backExitsOnlyWhenPressedTwiceInARow() {
        Activity activity = launch(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // The three toasts are the loading toast from launch plus one for each back press, so the
        // centre key shows nothing but breaks the pair.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("종료하려면 다시 누름", ShadowToast.getTextOfLatestToast());
        // A back press straight after another one calls exit, which the security manager turns
        // into this exception.
        assertThrows(SecurityException.class, () -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
    }

    @Test
    public void failedConfirmChecksOpenThePortal() throws Exception {
        // Three failures each fall back to the portal: no Wavve package, an answer without
        // "isuser", and a server that is down, where the POST returns "".
        portal(launch(false));
        VendorServer.answers.put(mac, "{\"wavveon\":true}");
        portal(launch(true));
        VendorServer.stop();
        portal(launch(true));
        // The server is restarted so that tearDown stops a running server.
        VendorServer.start();
    }
}
