package info.obvobex.surveyapp.services

import android.app.IntentService
import android.app.Notification
import android.content.Intent

/**
 * An IntentService that runs in the foreground: on create and on every start it creates its
 * notification channel and shows its notification, as a service started through
 * startForegroundService must.
 */
abstract class ForegroundIntentService(name: String) : IntentService(name) {

    abstract val notificationId: Int

    abstract fun createChannel()

    abstract fun buildNotification(): Notification

    override fun onCreate() {
        super.onCreate()
        startInForeground()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startInForeground()
        return super.onStartCommand(intent, flags, startId)
    }

    private fun startInForeground() {
        createChannel()
        startForeground(notificationId, buildNotification())
    }
}
