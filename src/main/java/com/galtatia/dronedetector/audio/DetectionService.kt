/*
 * Keeps detection alive as a foreground service: each start command posts an ongoing,
 * low-importance notification that opens MainActivity and promotes the service to foreground. On
 * API 34 and later it declares the microphone type. The companion's start and stop are the entry
 * points, and binding is not supported.
 */
package com.galtatia.dronedetector.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.galtatia.dronedetector.R
import com.galtatia.dronedetector.ui.MainActivity

/** Foreground service that holds the microphone detection lifecycle. */
class DetectionService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startInForeground()
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again, possibly with a null intent, which this code does not read.
        return START_STICKY
    }

    private fun startInForeground() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(CHANNEL_ID, getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW)
        // Creating a channel that already exists does not duplicate it, so this can run on every
        // start command.
        nm.createNotificationChannel(ch)
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_text))
            .setOngoing(true)
            .setContentIntent(pi)
            .build()
        // From API 34 a foreground service must state its type, here microphone, when calling
        // startForeground.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIF_ID, n)
        }
    }

    companion object {
        private const val CHANNEL_ID = "drone_detection"
        private const val NOTIF_ID = 4242

        fun start(ctx: Context) {
            val i = Intent(ctx, DetectionService::class.java)
            // A service started this way must call startForeground promptly, which onStartCommand
            // does first.
            ctx.startForegroundService(i)
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, DetectionService::class.java))
        }
    }
}
