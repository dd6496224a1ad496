package info.obvobex.surveyapp.utils

import android.content.Context
import info.obvobex.lib.pois.network.ApiPoi
import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.db.AppDb
import java.io.IOException

class DownloadUtils {
    companion object {
        /**
         * Returns success and the page counter; after an IOException the counter is already one
         * past the page that failed.
         */
        fun downloadPois(
            context: Context,
            checkedAtTime: Long,
            startPage: Int = 0,
            pageSize: Int = 1000,
            changedDate: Long = 0
        ): Pair<Boolean, Int> {
            val app = context.applicationContext as SurveyApp
            var page = startPage
            try {
                var poisPage: List<ApiPoi>
                // A page shorter than pageSize ends the loop, so a total that is an exact multiple
                // of pageSize costs one extra empty request.
                do {
                    // page++ increments before the call runs, so page has advanced even if this
                    // request throws.
                    poisPage = app.api.downloadPois(pageSize, page++, changedDate)
                    if (poisPage.isNotEmpty()) {
                        AppDb.getInstance(context).poiDao().insertOrUpdate(poisPage.map { it.toPoiEntity() })
                    } else break
                } while (poisPage.size >= pageSize)
            } catch (ex: IOException) {
                ex.printStackTrace()
                return Pair(false, page)
            }
            // These are set only after every page has been stored; the stored date is
            // checkedAtTime.
            app.isPoisDownloaded = true
            app.poisChangedDate = checkedAtTime
            return Pair(true, page)
        }

        fun downloadPoiGroups(
            context: Context,
            changedDate: Long = 0
        ): Boolean {
            val app = context.applicationContext as SurveyApp
            try {
                val poiGroups = app.api.getPoiGroups(changedDate)
                AppDb.getInstance(context).poiGroupDao()
                    .insert(poiGroups.map { it.toPoiGroupEntity() })
            } catch (ex: IOException) {
                ex.printStackTrace()
                return false
            }
            return true
        }

        fun downloadForms(context: Context): Boolean {
            val app = context.applicationContext as SurveyApp
            try {
                val res = app.api.getSurveys()
                // A null response leaves the stored forms untouched; a null client is stored as an
                // empty string.
                res?.map { it.toFormEntity(app.client ?: "") }?.let {
                    val dao = AppDb.getInstance(context).formDao()
                    dao.deleteAllAndInsert(it)
                }
            } catch (ex: IOException) {
                return false
            }
            return true
        }
    }
}
