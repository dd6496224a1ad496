/*
 * Runs as a foreground intent service that copies POI groups and POIs from the API into the local
 * database. exec starts it only when no sync is running and the last start was more than 30
 * seconds ago. onHandleIntent checks credentials and network, then replaces all POI groups. Next
 * it pages through POIs changed since the stored date, saving active ones and deleting deactivated
 * ones. The companion's running flag and the app's last-exec timestamp are the state shared
 * between exec and onHandleIntent.
 */
package info.obvobex.surveyapp.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import androidx.core.content.ContextCompat
import info.obvobex.lib.pois.network.ApiPoi
import info.obvobex.surveyapp.R
import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.data.repository.PoiGroupRepository
import info.obvobex.surveyapp.data.repository.PoiRepository
import info.obvobex.surveyapp.db.AppDb
import info.obvobex.surveyapp.utils.SystemUtils
import java.io.IOException
import kotlinx.coroutines.runBlocking

class DownloadIncrementalService : NotificationDownloadService(
        "download_pois_service") {

    override val notificationId
        get() = NOTIFICATION_ID
    override fun createChannel() {
        // Notification channels exist only from API 26, so older devices skip creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelName = getString(R.string.notification_channel_name)
            val channelDescription = getString(R.string.notification_channel_description)
            val notificationChannel = NotificationChannel(
                    NOTIFICATION_CHANNEL_DOWNLOAD_SYNC, channelName, NotificationManager.IMPORTANCE_LOW)
                    .apply {
                        description = channelDescription
                        lightColor = ContextCompat.getColor(this@DownloadIncrementalService, R.color.secondaryLightColor)
                    }
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    override fun buildNotification(): Notification = buildDownloadNotification(R.string.downloading_pois)

    companion object {
        private const val NOTIFICATION_ID = 223
        private const val NOTIFICATION_CHANNEL_DOWNLOAD_SYNC = "download_sync_id"
        // This is in milliseconds. For example, if the last start was 20 000 ms ago, exec starts
        // nothing.
        private const val EXEC_TIME_THRESHOLD = 30_000
        // This is set to true only after the network check passes, and cleared when onHandleIntent
        // returns.
        var running = false

        fun exec(context: Context) {
            val app = context.applicationContext as SurveyApp
            val lastExecIntervalOk = (
                    System.currentTimeMillis() - app.downloadIncrementalLastExecTimestamp) > EXEC_TIME_THRESHOLD
            if (!running && lastExecIntervalOk) {
                with(SystemUtils) {
                    context.startForegroundService<DownloadIncrementalService>()
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onHandleIntent(intent: Intent?) {
        val app = application as SurveyApp
        val db = AppDb.getInstance(this)
        val poiRepo = PoiRepository(db.poiDao())
        val poiGroupRepo = PoiGroupRepository(db.poiGroupDao())

        // The early return leaves the last-exec timestamp untouched, so the next exec may start
        // again at once.
        if (!app.hasValidCredentials()) {
            stopSelf()
            return
        }

        if (isNetworkConnected()) {
            var poisUpdated = true
            app.downloadIncrementalLastExecTimestamp = System.currentTimeMillis()
            running = true

            // Only request changes since the last sync when POIs are already stored
            val filterByDate = runBlocking { poiRepo.hasPois() }

            if (!app.hasValidCredentials()) stopSelf()

            // A timeAfter of 0 asks for every POI when none are stored yet.
            var timeAfter = 0L
            if (filterByDate) timeAfter = app.poisChangedDate
            // The date is taken in seconds before downloading starts, and it is saved only if
            // every page succeeds.
            val newPoisChangedDate = System.currentTimeMillis() / 1000

            runBlocking {
                // Any failure here is only logged, so the POI download still runs.
                try {
                    val poiGroups = app.api.getPoiGroups(0L)
                    poiGroupRepo.deleteAllAndInsert(poiGroups)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            try {
                val pageSize = 1000
                var page = 0
                while (true) {
                    // The post-increment requests page 0 first. With 2500 changed POIs, pages 0
                    // and 1 are full and page 2 returns 500, which ends the loop.
                    val pois = app.api.downloadPois(pageSize, page++, timeAfter)
                    if (pois.isEmpty()) break
                    val newPois = ArrayList<ApiPoi>()
                    val oldPois = ArrayList<ApiPoi>()
                    pois.forEach {
                        // POIs with deactivated equal to 0 are upserted, and any other value
                        // removes the POI locally.
                        if (it.deactivated == 0) {
                            newPois.add(it)
                        } else {
                            oldPois.add(it)
                        }
                    }
                    runBlocking {
                        poiRepo.insertOrUpdate(newPois)
                    }
                    runBlocking {
                        poiRepo.removePois(oldPois)
                    }
                    if (pois.size < pageSize) break
                }
            } catch (e: IOException) {
                e.printStackTrace()
                poisUpdated = false
            }
            if (poisUpdated) {
                app.poisChangedDate = newPoisChangedDate
            }
        }
        running = false
    }

    private fun isNetworkConnected(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val networkInfo = connectivityManager?.activeNetworkInfo
        // This returns false when there is no connectivity service or no active network.
        return networkInfo?.isConnectedOrConnecting ?: false
    }
}
