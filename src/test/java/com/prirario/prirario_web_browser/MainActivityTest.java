/*
 * Tests MainActivity's native channel handlers one method at a time: sdkInt, the links handed to
 * Dart, and the calls that start other apps' screens. Those calls reply true or false depending on
 * whether a screen started. onlyScreensFor turns on Robolectric's check that an activity resolves
 * and registers the actions allowed to resolve, so the tests can walk each fallback chain.
 */
package com.prirario.prirario_web_browser;

import static com.prirario.prirario_web_browser.Start.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity launched;

    public MainActivityTest() throws Exception {
        launched = Start.launch(Start.intent(null)).get();
    }

    /** From now on only the screens for these actions, and those added before, start. */
    private void onlyScreensFor(String... actions) {
        // With checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException instead of being recorded. The resolve infos added below
        // accumulate for the rest of the test, so a call with no actions keeps only earlier ones.
        shadowOf(launched.getApplication()).checkActivities(true);
        for (String action : actions) {
            ResolveInfo screen = new ResolveInfo();
            screen.activityInfo = new ActivityInfo();
            screen.activityInfo.packageName = "android";
            screen.activityInfo.name = action;
            shadowOf(launched.getPackageManager()).addResolveInfoForIntent(new Intent(action), screen);
        }
    }

    private String startedAction() {
        Intent started = shadowOf(launched).getNextStartedActivity();
        return started == null ? null : started.getAction();
    }

    @Test
    public void sdkIntRepliesWithTheApiLevel() throws Exception {
        // Expects 35, the API level at which Robolectric runs this class.
        assertEquals(35, call(launched, "sdkInt").value);
    }

    @Test
    public void linksReachTheDartSide() throws Exception {
        // A launcher start carries no link.
        assertNull(call(launched, "getInitialUrl").value);

        ActivityController<MainActivity> controller = Start.launch(Start.intent("https://example.org/a"));
        MainActivity fromLink = controller.get();
        assertEquals("https://example.org/a", call(fromLink, "getInitialUrl").value);
        // The initial link is handed over once, and a second query gives null.
        assertNull(call(fromLink, "getInitialUrl").value);

        // A VIEW intent reaching the running activity goes to Dart as onNewUrl with the link as
        // its argument. A SEND intent sends nothing, so only one message is recorded.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/b")));
        controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("https://example.org/c")));
        List<MethodCall> toDart = Start.messenger(fromLink).toDart;
        assertEquals(1, toDart.size());
        assertEquals("onNewUrl", toDart.get(0).method);
        assertEquals("https://example.org/b", toDart.get(0).arguments);
    }

    @Test
    public void openFileViewsTheUriWithAReadGrant() throws Exception {
        assertEquals(true, call(launched, "openFile", "uri", "content://x/1", "mime", "application/pdf").value);
        Intent view = shadowOf(launched).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://x/1"), view.getData());
        assertEquals("application/pdf", view.getType());
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Masking checks just these two flags: read access to the content uri for the viewer, and
        // a new task.
        assertEquals(flags, view.getFlags() & flags);

        assertEquals(true, call(launched, "openFile", "uri", "content://x/2").value);
        assertEquals("*/*", shadowOf(launched).getNextStartedActivity().getType());

        onlyScreensFor();
        // When no activity can take the intent, openFile replies false instead of failing the
        // call.
        assertEquals(false, call(launched, "openFile", "uri", "content://x/3").value);
    }

    @Test
    public void openDownloadsFolderRepliesWhetherTheScreenStarted() throws Exception {
        assertEquals(true, call(launched, "openDownloadsFolder").value);
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, startedAction());
        onlyScreensFor();
        assertEquals(false, call(launched, "openDownloadsFolder").value);
    }

    @Test
    public void settingsScreensAreTriedInOrder() throws Exception {
        assertEquals(true, call(launched, "openSettings", "kind", "fingerprint").value);
        assertEquals(Settings.ACTION_FINGERPRINT_ENROLL, startedAction());
        assertEquals(true, call(launched, "openDefaultBrowserSettings").value);
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, startedAction());

        onlyScreensFor();
        // With nothing resolving, both settings calls reply false.
        assertEquals(false, call(launched, "openSettings").value);
        assertEquals(false, call(launched, "openDefaultBrowserSettings").value);
        onlyScreensFor(Settings.ACTION_SETTINGS);
        // When only the general settings screen resolves, an unknown kind reaches it, but
        // fingerprint does not fall back to it.
        assertEquals(true, call(launched, "openSettings", "kind", "other").value);
        assertEquals(Settings.ACTION_SETTINGS, startedAction());
        assertEquals(false, call(launched, "openSettings", "kind", "fingerprint").value);
        onlyScreensFor(Settings.ACTION_SECURITY_SETTINGS);
        // Once security settings also resolve, fingerprint falls back to that screen. With no
        // kind, the call opens security settings ahead of the general one.
        assertEquals(true, call(launched, "openSettings", "kind", "fingerprint").value);
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, startedAction());
        assertEquals(true, call(launched, "openSettings").value);
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, startedAction());
    }

    @Test
    public void anUnknownMethodIsNotImplemented() throws Exception {
        BinaryMessenger.Reply reply = call(launched, "noSuchMethod");
        // An unknown method gets the channel's not-implemented reply rather than an error.
        assertTrue(reply.notImplemented);
    }
}
