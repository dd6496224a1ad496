/*
 * Holds app-wide state: credentials, server settings and sync markers, all kept in one private
 * preferences file, with most values cached in memory after the first read and written back with
 * apply on each set. onCreate starts Bugsnag and Branch and initialises the forms wizard, then
 * builds api from the stored server; after that, only resetApi rebuilds api. Through FormsModule
 * it gives the forms library a repository that keeps at most one draft form per client and user in
 * the local database.
 */
package info.obvobex.surveyapp.app

import android.app.Application
import android.content.SharedPreferences
import android.text.TextUtils

import com.bugsnag.android.Bugsnag

import info.obvobex.formslib.repository.FormsModule
import info.obvobex.formslib.repository.FormsRepository
import info.obvobex.formslib.wizard.FormActivity2
import info.obvobex.surveyapp.R
import info.obvobex.surveyapp.data.api.Api
import info.obvobex.surveyapp.db.AppDb
import info.obvobex.surveyapp.db.PendingFormEntity

import io.branch.referral.Branch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.acra.ReportingInteractionMode
import org.acra.annotation.ReportsCrashes

/**
 * Crash reports are shown to the user in a dialog built from these string resources before they
 * are mailed.
 */
@ReportsCrashes(
    mailTo = "crashes@surveyapp.example",
    mode = ReportingInteractionMode.DIALOG,
    resDialogText = R.string.crash_message,
    resDialogTitle = R.string.crash_title
)
class SurveyApp : Application(), FormsModule {
    companion object {
        const val PREFERENCES_FILE = "info.obvobex.surveyapp.prefs_file"
        const val CLIENT_ID = "client_id"
        const val SURVEY_ID = "survey_id"
        const val WORK_ID = "work_id"
        const val SURVEY_NAME = "survey_name"
        const val PREF_REPORTING_SERVER = "info.obvobex.surveyapp.reporting_server"
        const val PREF_REPORTING_SERVER_NAME = "info.obvobex.surveyapp.reporting_server_name"
        private const val PREF_LEGACY_TABLES_MIGRATED = "info.obvobex.surveyapp.legacy_tables_migrated"
        private const val PREF_DOWNLOAD_INC_LAST_EXEC_TIMESTAMP = "info.obvobex.surveyapp.download_incremental_service_last_exec_timestamp"
        const val PREFERENCES_PASSWORD = "info.obvobex.surveyapp.password"
        private const val PREFERENCES_USER = "info.obvobex.surveyapp.user"
        private const val PREFERENCES_CLIENT = "info.obvobex.surveyapp.client"
        private const val PREF_POIS_DOWNLOADED = "info.obvobex.surveyapp.pois_downloaded"
        private const val PREF_POIS_CHANGED_DATE = "info.obvobex.surveyapp.pois_changed_date"
    }

    /**
     * Set only in onCreate and resetApi, so reading it before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var api: Api
        private set

    /**
     * Lazy because the Application's base context is attached only after construction, so calling
     * getSharedPreferences in a plain initializer would fail.
     */
    private val preferencesFile: SharedPreferences by lazy {
        getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE)
    }

    var isPoisDownloaded = false
        get() {
            // Only true is cached: while the field is false, every read goes back to the file, so
            // a stored true is picked up. Once true, it stays true until the setter changes it.
            if (!field)
                field = preferencesFile.getBoolean(PREF_POIS_DOWNLOADED, false)

            return field
        }
        set(value) {
            field = value
            preferencesFile
                .edit()
                .putBoolean(PREF_POIS_DOWNLOADED, value)
                .apply()
        }

    var poisChangedDate : Long = 0
        get() {
            // Zero means "not loaded", so a stored date is read until a nonzero value is cached. A
            // genuinely stored 0 is simply re-read each time.
            if (field == 0L)
                field = preferencesFile.getLong(PREF_POIS_CHANGED_DATE, 0L)

            return field
        }
        set(value) {
            field = value
            preferencesFile
                .edit()
                .putLong(PREF_POIS_CHANGED_DATE, value)
                .apply()
        }

    /**
     * Null stands for both "not loaded yet" and "absent", so an absent client is looked up in the
     * file again on every read. The user and password fields below follow the same pattern.
     */
    private var clientValue: String? = null

    var client: String?
        get() {
            if (clientValue == null) {
                clientValue = preferencesFile.getString(PREFERENCES_CLIENT, null)
            }

            return clientValue
        }
        set(value) {
            clientValue = value
            // Null removes the key instead of storing null, so the next uncached read falls back
            // to the getter's null default.
            if (value != null)
                preferencesFile.edit()
                    .putString(PREFERENCES_CLIENT, value)
                    .apply()
            else
                preferencesFile.edit()
                    .remove(PREFERENCES_CLIENT)
                    .apply()
        }

    private var userValue: String? = null

    var user: String?
        get() {
            if (userValue == null) {
                userValue = preferencesFile.getString(PREFERENCES_USER, null)
            }

            return userValue
        }
        set(value) {
            userValue = value
            if (value != null)
                preferencesFile.edit()
                    .putString(PREFERENCES_USER, value)
                    .apply()
            else
                preferencesFile.edit()
                    .remove(PREFERENCES_USER)
                    .apply()
        }

    private var passwordValue: String? = null

    var password: String?
        get() {
            if (passwordValue == null) {
                passwordValue = preferencesFile.getString(PREFERENCES_PASSWORD, null)
            }

            return passwordValue
        }
        set(value) {
            passwordValue = value
            if (value != null)
                preferencesFile.edit()
                    .putString(
                        PREFERENCES_PASSWORD,
                        value
                    ).apply()
            else
                preferencesFile.edit()
                    .remove(PREFERENCES_PASSWORD)
                    .apply()
        }


    // region Legacy Tables
    var areLegacyTablesMigrated : Boolean
        get() = preferencesFile.getBoolean(PREF_LEGACY_TABLES_MIGRATED, false)
        set(value) {
            // This flag and the timestamp below have no in-memory copy: every get and set goes
            // straight to the preferences file.
            preferencesFile
                .edit()
                .putBoolean(PREF_LEGACY_TABLES_MIGRATED, value)
                .apply()
        }

    var downloadIncrementalLastExecTimestamp : Long
        get() = preferencesFile.getLong(PREF_DOWNLOAD_INC_LAST_EXEC_TIMESTAMP, 0L)
        set(value) {
            preferencesFile
                .edit()
                .putLong(PREF_DOWNLOAD_INC_LAST_EXEC_TIMESTAMP, value)
                .apply()
        }
    // endregion

    override fun onCreate() {
        super.onCreate()

        // Error reporting starts first so that failures in the later startup steps can be
        // reported.
        Bugsnag.start(this)
        Branch.getAutoInstance(this)

        FormActivity2.forceNativeForms = false
        FormActivity2.init(this)
        // The Api is built from whatever server value is stored at launch, or from the built-in
        // default if none is stored.
        api = Api(this, server)
    }

    /**
     * The draft of the form being filled: one row of pendingForms per client and user, replaced on
     * each store and removed once the form is completed.
     */
    private val formsRepository = object : FormsRepository {
        // Runs on the IO dispatcher. Client and user are read once into locals so that the null
        // check and the database writes use the same pair. If either is null, nothing is written.
        override suspend fun storeFormInProgress(
            formId: Long, formName: String?, responses: String, currentPage: Int, jobId: Long?,
            currentTime: Long, completed: Boolean, pendingFormId: Long
        ): Long = withContext(Dispatchers.IO) {
            val client = client
            val user = user
            if (client != null && user != null) {
                val db = AppDb.getInstance(this@SurveyApp)
                val formJson: String? = db.formDao().getFormJson(formId)
                // The old draft is deleted before inserting, so each client and user pair keeps at
                // most one row. A completed form, or a form with no stored JSON, ends with no
                // draft at all.
                db.pendingFormDao().deletePendingForm(client, user)
                if (!completed && formJson != null) {
                    db.pendingFormDao().insert(PendingFormEntity(0, client, user, formJson, responses, currentPage))
                }
            }
            // The same value is returned whether or not anything was stored.
            0L
        }
    }

    override fun getFormsRepository(): FormsRepository = formsRepository

    private var serverName : String? = null

    fun getServerName() : String? {
        if (serverName == null) {
            // Once read, the name is cached. After setServerName(null), the key is removed
            // (putString with null acts as remove), so the next read returns the default again.
            serverName = preferencesFile.getString(PREF_REPORTING_SERVER_NAME, "Startrack")
        }

        return serverName
    }

    fun setServerName(value: String?) {
        serverName = value
        preferencesFile.edit().putString(PREF_REPORTING_SERVER_NAME, value).apply()
    }

    /**
     * Removes the credentials and the POI and incremental-download markers in one edit, leaving
     * the server settings and the legacy-migration flag untouched. It then clears the caches; the
     * two property setters write false and 0 back to the file, so those keys end up stored with
     * their default values.
     */
    fun removeCredentials() {
        preferencesFile
            .edit()
            .remove(PREFERENCES_CLIENT)
            .remove(PREFERENCES_USER)
            .remove(PREFERENCES_PASSWORD)
            .remove(PREF_POIS_DOWNLOADED)
            .remove(PREF_POIS_CHANGED_DATE)
            .remove(PREF_DOWNLOAD_INC_LAST_EXEC_TIMESTAMP)
            .apply()
        clientValue = null
        userValue = null
        passwordValue = null
        isPoisDownloaded = false
        poisChangedDate = 0
    }

    private var serverValue: String? = null

    var server: String
        get() {
            if (serverValue == null) {
                serverValue = preferencesFile.getString(PREF_REPORTING_SERVER, "staging.surveys.example")
            }

            // The non-null assertion relies on the non-null default passed to getString above.
            return serverValue!!
        }
        set(value) {
            serverValue = value
            preferencesFile.edit().putString(PREF_REPORTING_SERVER, value).apply()
        }

    fun resetApi() {
        // Replaces api with one built from the current server; changing server alone leaves the
        // existing api in place.
        api = Api(this, server)
    }

    val isBranchAnalyticsEnabled
        get() = !Branch.getInstance().isTrackingDisabled

    fun setBranchAnalyticsEnabled(enabled: Boolean) {
        Branch.getInstance().disableTracking(!enabled)
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so all three values must be non-empty. The
     * server is not checked.
     */
    fun hasValidCredentials(): Boolean = !(TextUtils.isEmpty(client) || TextUtils.isEmpty(user) || TextUtils.isEmpty(password))
}
