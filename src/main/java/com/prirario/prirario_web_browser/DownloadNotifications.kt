/*
 * Builds and posts download notifications on two channels: one ongoing progress notification under
 * a fixed ID, and one completion notice per download ID. showProgress updates the progress
 * notification directly while DownloadService.instance is set; otherwise it starts that service in
 * the foreground, passing title, text and percent as extras. progress builds the notification
 * those paths use, done posts a tappable result, and stop ends the service. Channels are ensured
 * before each build, so callers need no setup order.
 */
package com.prirario.prirario_web_browser

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

object DownloadNotifications {
    private const val CH_PROGRESS = "downloads_progress"
    private const val CH_DONE     = "downloads_done"
    /**
     * Every progress post uses this ID, so each update replaces the previous notification instead
     * of stacking.
     */
    const val ID_PROGRESS = 1001

    /**
     * Runs before every build; creating a channel whose ID already exists does not add a second
     * channel.
     */
    private fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CH_PROGRESS, "Download progress", NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(CH_DONE,     "Completed downloads",    NotificationManager.IMPORTANCE_DEFAULT))
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes all callers share one PendingIntent; the !!
     * throws if the package has no launch intent.
     */
    private fun openApp(ctx: Context): PendingIntent =
        PendingIntent.getActivity(
            ctx, 0,
            ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    fun showProgress(ctx: Context, title: String, text: String, percent: Int /* 0..100, anything else for indeterminate */) {
        // If DownloadService is alive, notify directly; else start it in the foreground with the progress extras.
        if (DownloadService.instance != null) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(ID_PROGRESS, progress(ctx, title, text, percent))
        } else {
            val i = Intent(ctx, DownloadService::class.java).putExtra("title", title).putExtra("text", text).putExtra("percent", percent)
            ctx.startForegroundService(i)
        }
    }

    fun progress(ctx: Context, title: String, text: String, percent: Int): Notification {
        ensureChannels(ctx)
        val b = Notification.Builder(ctx, CH_PROGRESS)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setContentIntent(openApp(ctx))
        // For example, 42 gives a determinate bar at 42 of 100, while -1 or 150 gives an
        // indeterminate bar.
        if (percent in 0..100) b.setProgress(100, percent, false) else b.setProgress(0, 0, true)
        return b.build()
    }

    fun stop(ctx: Context) { ctx.stopService(Intent(ctx, DownloadService::class.java)) }

    fun done(ctx: Context, id: Int, title: String, text: String, uri: String?, mime: String, viewFile: Boolean) {
        ensureChannels(ctx)
        val pending: PendingIntent
        if (viewFile && uri != null) {
            val view = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(Uri.parse(uri), mime)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Using id as the request code keeps each download's view intent separate, so later
            // completions don't overwrite earlier targets.
            pending = PendingIntent.getActivity(ctx, id, view, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            pending = openApp(ctx)
        }
        // The icon depends only on viewFile, so a true viewFile with a null uri shows the done
        // icon but opens the app.
        val n = Notification.Builder(ctx, CH_DONE)
            .setSmallIcon(if (viewFile) android.R.drawable.stat_sys_download_done else android.R.drawable.stat_notify_error)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(id, n)
    }
}
