/*
 * Runs network monitoring as a data-sync foreground service that holds a partial wake lock and
 * shows an ongoing notification with a Stop action. The companion's start, stop and
 * stopBecauseAppClosed set process-wide flags before starting or stopping the service, and the
 * lifecycle callbacks read those flags. onDestroy then decides whether the end was the user's
 * choice or an interruption. For an interruption it sets the interrupted flow and posts a
 * high-priority "Monitoring stopped" notice. The running and interrupted flows let other code
 * observe the state without binding.
 */
package com.example.telemetry

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.example.MainActivity
import com.example.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class BackgroundMonitoringService : Service() {
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Per-instance reason set by onTimeout or a failed startForeground and cleared after a
     * successful start; onDestroy prefers it over closeReason.
     */
    private var endReason: MonitoringEndReason? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Called when the system's time allowance for this foreground service type runs out; the
     * reason is recorded before stopSelf so onDestroy reports TIME_LIMIT.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        endReason = MonitoringEndReason.TIME_LIMIT
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's Stop button delivers this action; setting stopRequested makes
        // onDestroy treat the end as user-chosen and post no notice.
        if (intent?.action == STOP) {
            stopRequested = true
            stopSelf()
            return START_NOT_STICKY
        }

        val manager = getSystemService(NotificationManager::class.java)
        // Notification channels exist only from API 26; creating a channel again with the same ID
        // keeps the existing one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "Background monitoring", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Request code 0 here and 1 in postStoppedNotice keep the two activity PendingIntents
        // separate.
        val open = PendingIntent.getActivity(this, 0, openAppIntent(this), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stop = PendingIntent.getService(
            this,
            0,
            Intent(this, BackgroundMonitoringService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_network_fault_notification)
            .setContentTitle("Background network monitoring")
            .setContentText("Checking your configured devices over LAN or VPN.")
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(0, "Stop", stop)
            .build()
        try {
            // May throw a RuntimeException when the system refuses a foreground start, for example
            // from the background; the catch turns this into a START_BLOCKED end.
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
            acquireWakeLock()
            // Flags are reset only after startForeground returns, so running becomes true only
            // once the service really is in the foreground. stopRequested is left to start() and
            // onDestroy, so a user stop that came before this queued start still counts as one.
            endReason = null
            _interrupted.value = false
            _running.value = true
        } catch (_: RuntimeException) {
            endReason = MonitoringEndReason.START_BLOCKED
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun acquireWakeLock() {
        // The lock is not reference-counted, so one release in onDestroy frees it however many
        // starts reached this point.
        if (wakeLock?.isHeld == true) return
        val powerManager = getSystemService(PowerManager::class.java)
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BSNetworkManager:monitoring").apply {
            setReferenceCounted(false)
            // The limit of 6 * 60 * 60 * 1000 = 21,600,000 ms (six hours) bounds the lock even if
            // onDestroy never runs.
            acquire(WAKE_LOCK_LIMIT_MS)
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Runs when the app's task is removed; a pending user stop suppresses the APP_CLOSED
        // notice.
        if (!stopRequested) {
            closeReason = MonitoringEndReason.APP_CLOSED
            _interrupted.value = true
            postStoppedNotice(this, MonitoringEndReason.APP_CLOSED)
            // Marks the notice as already shown so onDestroy does not post it a second time.
            noticePosted = true
        }
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        wakeLock?.takeIf(PowerManager.WakeLock::isHeld)?.release()
        wakeLock = null
        _running.value = false
        // Example: after a timeout, endReason is TIME_LIMIT and wins over any closeReason; after
        // stop(), stopRequested is true and reason is null, so no notice; with no recorded reason,
        // SYSTEM is used.
        val reason = if (stopRequested) {
            null
        } else {
            endReason ?: closeReason ?: MonitoringEndReason.SYSTEM
        }
        // These flags live in the companion and outlive this instance, so they are cleared here
        // before the next start.
        stopRequested = false
        closeReason = null
        if (reason != null) {
            _interrupted.value = true
            if (!noticePosted) postStoppedNotice(this, reason)
        }
        noticePosted = false
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "background_network_monitoring"
        private const val NOTIFICATION_ID = 342
        private const val STOP = "stop_network_monitoring"
        private const val STOPPED_NOTIFICATION_ID = 343
        private const val STATUS_CHANNEL = "monitoring_status"
        // The wake lock is released automatically after this limit.
        private const val WAKE_LOCK_LIMIT_MS = 6 * 60 * 60 * 1000L
        /**
         * Companion-level flows are shared by the whole process, so observers keep their values
         * across service instances.
         */
        private val _running = MutableStateFlow(false)
        private val _interrupted = MutableStateFlow(false)
        /**
         * Volatile because these flags are written by companion calls on the caller's thread and
         * read in the service callbacks.
         */
        @Volatile private var stopRequested = false
        @Volatile private var closeReason: MonitoringEndReason? = null
        @Volatile private var noticePosted = false
        val running = _running.asStateFlow()
        fun openAppIntent(context: Context): Intent =
            Intent(context, MainActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )

        fun start(context: Context) {
            // Clears the previous run's flags and cancels its stopped notice before asking for a
            // new start.
            stopRequested = false
            noticePosted = false
            _interrupted.value = false
            context.getSystemService(NotificationManager::class.java)?.cancel(
                STOPPED_NOTIFICATION_ID
            )
            try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, BackgroundMonitoringService::class.java)
                )
            } catch (_: RuntimeException) {
                // Android can reject a foreground-service start while the app is
                // in the background. Monitoring is not treated as running until
                // onStartCommand succeeds, and the user receives an explanation.
                _interrupted.value = true
                // The START_BLOCKED notice is posted from here because no service instance exists
                // to report the failure.
                postStoppedNotice(context, MonitoringEndReason.START_BLOCKED)
            }
        }
        fun stop(context: Context) {
            stopRequested = true
            // running is cleared at once rather than waiting for onDestroy, so observers see the
            // stop immediately.
            _running.value = false
            context.stopService(Intent(context, BackgroundMonitoringService::class.java))
        }
        fun stopBecauseAppClosed(context: Context) {
            // Returns early when monitoring is not running, so no APP_CLOSED reason is left behind
            // for a later destroy.
            if (!_running.value) return
            closeReason = MonitoringEndReason.APP_CLOSED
            _running.value = false
            context.stopService(Intent(context, BackgroundMonitoringService::class.java))
        }
        private fun postStoppedNotice(context: Context, reason: MonitoringEndReason) {
            val appContext = context.applicationContext
            // On API 33 and later, posting needs the runtime notification permission; without it
            // the notice is silently skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    appContext,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) return
            val manager = appContext.getSystemService(NotificationManager::class.java) ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        STATUS_CHANNEL,
                        "Monitoring status",
                        NotificationManager.IMPORTANCE_HIGH
                    ).apply {
                        description = "Tells you when background monitoring stops"
                    }
                )
            }
            val open = PendingIntent.getActivity(
                appContext,
                1,
                openAppIntent(appContext),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The notice auto-cancels when tapped, and start() also cancels it through
            // STOPPED_NOTIFICATION_ID.
            val notification = NotificationCompat.Builder(
                appContext,
                STATUS_CHANNEL
            )
                .setSmallIcon(R.drawable.ic_network_fault_notification)
                .setContentTitle("Monitoring stopped")
                .setContentText(reason.message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(reason.message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            try {
                manager.notify(STOPPED_NOTIFICATION_ID, notification)
            } catch (_: SecurityException) {
                // Without notification permission the notice is skipped.
            }
        }
        /**
         * True after any end that was not user-requested; start() and a successful onStartCommand
         * reset it to false.
         */
        val interrupted = _interrupted.asStateFlow()
    }
}
