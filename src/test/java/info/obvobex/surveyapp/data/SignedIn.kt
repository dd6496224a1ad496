package info.obvobex.surveyapp.data

import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.db.AppDb
import info.obvobex.surveyapp.db.DB
import org.robolectric.RuntimeEnvironment
import surveyserver.SurveyServer

/**
 * The app pointed at the server stand-in (its server preference set to localhost:PORT) with the
 * stand-in's demo account stored, and fresh databases.
 */
fun signedInApp(): SurveyApp {
    for (cls in listOf(AppDb::class.java, DB::class.java)) {
        cls.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    val app = RuntimeEnvironment.getApplication() as SurveyApp
    app.server = "localhost:" + SurveyServer.start(0)
    app.resetApi()
    app.client = "demo"
    app.user = "field1"
    app.password = "fieldpass1"
    return app
}
