package info.obvobex.surveyapp.db

import android.content.Context

/**
 * Always hands DB the application context instead of the caller's own Context.
 */
val Context.db get() = DB.getInstance(this.applicationContext)
