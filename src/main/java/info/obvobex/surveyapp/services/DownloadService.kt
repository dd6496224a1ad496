/*
 * Declares an IntentService whose worker thread is named "DownloadService".
 */
package info.obvobex.surveyapp.services

import android.app.IntentService
import android.content.Intent

class DownloadService : IntentService("DownloadService") {

    override fun onHandleIntent(intent: Intent?) {

    }
}
