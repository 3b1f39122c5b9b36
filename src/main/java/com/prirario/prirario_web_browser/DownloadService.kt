/*
 * Shows the download progress notification from a started foreground service. Every start command
 * rebuilds the notification from the intent's title, text and percent extras, which default to
 * "Downloading", empty text and -1, under the fixed ID_PROGRESS id. instance points at the live
 * service from onCreate until onDestroy, which also removes the notification.
 */
package com.prirario.prirario_web_browser

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Keeps the download progress notification in the foreground while downloads run.
 * DownloadNotifications starts it with the progress extras, updates it through [instance] and
 * stops it.
 */
class DownloadService : Service() {
    companion object {
        /** The live service, or null when none runs. */
        @Volatile
        var instance: DownloadService? = null
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val title = intent?.getStringExtra("title") ?: "Downloading"
        val text = intent?.getStringExtra("text") ?: ""
        val percent = intent?.getIntExtra("percent", -1) ?: -1
        startForeground(DownloadNotifications.ID_PROGRESS, DownloadNotifications.progress(this, title, text, percent))
        // After killing the process, the system will not recreate the service on its own.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
