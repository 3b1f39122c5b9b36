/*
 * Tests the download notifications through the native channel. Each test launches MainActivity,
 * calls updateDownloads, stopDownloads or notifyDone as the Dart side would, and reads back what
 * the NotificationManager and Robolectric's service shadows recorded. Robolectric only records
 * startService and stopService requests without running them. So the tests create, start and
 * destroy DownloadService themselves, and an @After hook ends any service still held by the
 * companion.
 */
package com.prirario.prirario_web_browser;

import static com.prirario.prirario_web_browser.Start.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationsTest {
    private final MainActivity launched;
    private final NotificationManager notifications;

    public DownloadNotificationsTest() throws Exception {
        launched = Start.launch(Start.intent(null)).get();
        notifications = (NotificationManager) launched.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The service outlives a test as it outlives an activity: the system stops it. */
    @After
    public void destroyService() {
        DownloadService running = DownloadService.Companion.getInstance();
        // Calling onDestroy directly removes the notification and sets the static instance back to
        // null, so the next test starts with no service.
        if (running != null) running.onDestroy();
    }

    /** Plays the system's part: creates and starts the service that the app asked for. */
    private ServiceController<DownloadService> startRequestedService() {
        // Takes the next recorded start and checks that it names DownloadService. It then runs
        // onCreate and onStartCommand with flags 0 and startId 1 on that same intent, so the
        // service reads the title, text and percent extras sent by the call.
        Intent started = shadowOf(launched.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
    }

    private Intent tapOf(Notification n) {
        // The intent wrapped in the notification's PendingIntent, that is, what a tap would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private Intent launchIntent() {
        return launched.getPackageManager().getLaunchIntentForPackage(launched.getPackageName());
    }

    @Test
    public void updateDownloadsShowsOneProgressNotificationInTheForeground() throws Exception {
        // With no service running, the update must request DownloadService; the notification is
        // read only after that service has handled the start.
        assertEquals(true, call(launched, "updateDownloads", "title", "a.zip", "text", "1 MB", "percent", 42).value);
        DownloadService service = startRequestedService().get();
        assertEquals(service, DownloadService.Companion.getInstance());
        assertEquals(DownloadNotifications.ID_PROGRESS, shadowOf(service).getLastForegroundNotificationId());
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("downloads_progress", shown.getChannelId());
        assertEquals("a.zip", shown.extras.getString(Notification.EXTRA_TITLE));
        // The 42 is shown against a fixed maximum of 100.
        assertEquals(42, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // filterEquals compares action, data, type, component and categories but not extras, so a
        // tap opens the app as the launcher does.
        assertTrue(tapOf(shown).filterEquals(launchIntent()));

        // While it runs, the same notification is updated in place; no other service starts.
        assertEquals(true, call(launched, "updateDownloads", "percent", 150).value);
        assertNull(shadowOf(launched.getApplication()).getNextStartedService());
        assertEquals(1, shadowOf(notifications).size());
        Notification updated = shadowOf(notifications).getNotification(DownloadNotifications.ID_PROGRESS);
        // Missing title and text fall back to "Downloading" and an empty string, and a percent
        // above 100 makes the bar indeterminate.
        assertEquals("Downloading", updated.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", updated.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(updated.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        // A call with no percent at all also gives an indeterminate bar.
        call(launched, "updateDownloads");
        assertTrue(shadowOf(notifications).getNotification(DownloadNotifications.ID_PROGRESS)
                .extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
    }

    @Test
    public void stopDownloadsStopsTheServiceAndItsNotification() throws Exception {
        call(launched, "updateDownloads", "percent", 0);
        ServiceController<DownloadService> service = startRequestedService();
        assertNotNull(shadowOf(notifications).getNotification(DownloadNotifications.ID_PROGRESS));

        // Robolectric only records the stop request, so the test runs destroy itself next, which
        // removes the notification.
        assertEquals(true, call(launched, "stopDownloads").value);
        Intent stopped = shadowOf(launched.getApplication()).getNextStoppedService();
        assertEquals(DownloadService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        assertNull(DownloadService.Companion.getInstance());
        assertNull(shadowOf(notifications).getNotification(DownloadNotifications.ID_PROGRESS));
    }

    @Test
    public void notifyDoneViewsTheFileOrOpensTheApp() throws Exception {
        assertEquals(true, call(launched, "notifyDone", "id", 7, "title", "a.pdf", "text", "Done",
                "uri", "content://x/7", "mime", "application/pdf", "ok", true).value);
        // Done notifications use the id the caller passes, not ID_PROGRESS.
        Notification done = shadowOf(notifications).getNotification(7);
        assertEquals("downloads_done", done.getChannelId());
        assertEquals(android.R.drawable.stat_sys_download_done, done.getSmallIcon().getResId());
        assertTrue((done.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The request code equals the id, so PendingIntents for different downloads stay apart
        // even when their intents match.
        assertEquals(7, shadowOf(done.contentIntent).getRequestCode());
        Intent view = tapOf(done);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://x/7"), view.getData());
        assertEquals("application/pdf", view.getType());

        call(launched, "notifyDone", "id", 8, "title", "b.pdf", "uri", "content://x/8", "ok", false);
        Notification failed = shadowOf(notifications).getNotification(8);
        assertEquals(android.R.drawable.stat_notify_error, failed.getSmallIcon().getResId());
        // With ok false, the error icon is shown and a tap only opens the app. Notification 7
        // stays, because each id is a separate notification.
        assertTrue(tapOf(failed).filterEquals(launchIntent()));
        assertNotNull(shadowOf(notifications).getNotification(7));
    }
}
