package net.lormeza.studieren.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.lormeza.studieren.data.ApiClientFactory
import net.lormeza.studieren.data.CurrentNextResponse
import net.lormeza.studieren.data.SecureStore

/**
 * Foreground service whose ongoing notification shows the current lesson, else the next one. It
 * asks the server once a minute with the stored session.
 */
class ClassStatusService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pollJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Class status", NotificationManager.IMPORTANCE_LOW)
        )
        // A service started with startForegroundService must call startForeground within seconds,
        // before the first answer from the server.
        startForeground(NOTIFICATION_ID, buildNotification("StudieRen", "Checking your classes..."))

        // Each start lands here, but only one polling loop runs.
        if (pollJob == null) {
            val store = SecureStore(this)
            pollJob = scope.launch {
                while (isActive) {
                    // A failed request keeps the last notification until the next poll.
                    runCatching { ApiClientFactory.create(store).getCurrentNext() }.onSuccess { show(it) }
                    delay(POLL_INTERVAL_MILLIS)
                }
            }
        }
        return START_STICKY
    }

    private fun show(status: CurrentNextResponse) {
        // The server decides when the notification is wanted; polling goes on either way.
        if (!status.show_notification) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            return
        }
        val current = status.current
        val next = status.next
        val notification = when {
            current != null -> buildNotification(
                "Now: ${current.subject}",
                listOfNotNull(
                    current.room?.let { "Room $it" },
                    "until ${current.end}",
                    current.teacher,
                    current.lektie?.let { "Lektie: $it" },
                    current.note,
                ).joinToString(" · "),
            )
            next != null -> buildNotification(
                "Next: ${next.subject}",
                listOfNotNull("at ${next.start}", next.room?.let { "Room $it" }).joinToString(" · "),
            )
            else -> buildNotification("No more classes today", "")
        }
        startForeground(NOTIFICATION_ID, notification)
    }

    private fun buildNotification(title: String, text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_my_calendar)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL_ID = "class_status"
        const val NOTIFICATION_ID = 1
        const val POLL_INTERVAL_MILLIS = 60_000L
    }
}
