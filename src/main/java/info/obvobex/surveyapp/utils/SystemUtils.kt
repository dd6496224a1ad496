package info.obvobex.surveyapp.utils

import android.app.Service
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

object SystemUtils {
    /**
     * Starts service T as a foreground service (a plain start before Android O).
     */
    inline fun <reified T : Service> Context.startForegroundService() {
        ContextCompat.startForegroundService(this, Intent(this, T::class.java))
    }
}
