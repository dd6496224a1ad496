/*
 * Gives download services a shared notification channel and a download-progress notification,
 * built on ForegroundIntentService. createChannel registers the download channel on API 26 and
 * later. buildDownloadNotification produces an ongoing notification on that same channel, titled
 * from a string resource. Subclasses supply the title and decide when to show the notification.
 */
package info.obvobex.surveyapp.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.BitmapFactory

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import info.obvobex.surveyapp.R

abstract class NotificationDownloadService(name: String) : ForegroundIntentService(name) {

    /**
     * Uses the same name and description resources as the upload channel but a different channel
     * ID, so the system lists the two as separate channels.
     */
    override fun createChannel() {
        // Create a Notification channel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val name = getString(R.string.notification_channel_name)
            val descriptionText = getString(R.string.notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_LOW

            val mChannel =
                NotificationChannel(NOTIFICATION_CHANNEL_DOWNLOAD_SYNC, name, importance)
            mChannel.description = descriptionText
            mChannel.lightColor = ContextCompat.getColor(this, R.color.secondaryColor)
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    /**
     * Does not create the channel itself, so on API 26 and later createChannel must run first or
     * the notification is not shown. titleResource must be a string resource ID.
     */
    fun buildDownloadNotification(titleResource: Int): Notification {

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_DOWNLOAD_SYNC)
            .setOngoing(true)
            .setContentTitle(getString(titleResource))
            .setSmallIcon(R.drawable.ic_baseline_download_24)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_app))
            .setColor(ContextCompat.getColor(this, R.color.primaryDarkColor))
            .setPriority(Notification.PRIORITY_LOW)
            .setProgress(0, 0, true)
            .build()
    }

    companion object {
        /**
         * Shared by createChannel and buildDownloadNotification; if these two IDs differ, the
         * notification is posted to a channel that was never registered.
         */
        const val NOTIFICATION_CHANNEL_DOWNLOAD_SYNC = "download_sync_id"
    }
}
