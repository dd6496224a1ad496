/*
 * Chooses how a survey form screen is launched and keeps an unfinished form saved in the local
 * database so it can be resumed. intent() builds an Intent for this activity, carrying every form
 * argument as an extra, when native forms are forced or the Flutter implementation cannot render
 * the form; otherwise it hands off to the base class builder. saveState() stores a pending-form
 * row for the current client and user, and onDestroy() deletes that row once the form has finished
 * correctly. Both database calls run on Dispatchers.IO inside coroutines started from MainScope.
 */
package info.obvobex.surveyapp

import android.content.Context
import android.content.Intent
import android.location.Location
import android.util.Log
import info.obvobex.formslib.models.ExternalPhone
import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.models.FormResponseJson
import info.obvobex.formslib.ui.VehicleType
import androidx.viewpager2.widget.ViewPager2
import info.obvobex.formslib.wizard.FormActivity2
import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.db.AppDb
import info.obvobex.surveyapp.db.PendingFormEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CustomFormActivity: FormActivity2() {

    companion object {
        fun intent(
            context: Context,
            form: FormDef,
            workId: String? = null,
            client: String? = null,
            user: String? = null,
            location: Location? = null,
            externalPhone: ExternalPhone? = null,
            answers: String? = null,
            currentPage: Int? = null,
            contactEmail: String = "",
            vehicleType: VehicleType = VehicleType.CAR
        ): Intent {
            // Whether the form is supported is computed and logged on every call, even when
            // forceNativeForms already settles the choice.
            val customFormActivitySupported = isFormSupportedByFlutterImplementation(form)
            Log.v("FormActivity", "Form supported=$customFormActivitySupported")
            // contactEmail is forwarded only on the base-class path; the native Intent carries no
            // extra for it.
            return if (forceNativeForms || !customFormActivitySupported) {
                val intent = Intent(context, CustomFormActivity::class.java)
                intent.putExtra("extra_form", form)
                intent.putExtra("extra_vehicle_type", vehicleType)
                intent.putExtra("extra_work_id", workId)
                intent.putExtra("extra_client_id", client)
                intent.putExtra("extra_user", user)
                intent.putExtra("extra_location", location)
                intent.putExtra("extra_external_phone", externalPhone)
                intent.putExtra("extra_responses", answers)
                intent.putExtra("extra_current_page", currentPage)
                intent
            } else {
                // Forms the Flutter implementation can render go through the base activity
                FormActivity2.intent(context, form, workId, client, user, location, externalPhone, contactEmail,
                    responsesStr = answers, currentPage = currentPage)
            }
        }
    }

    override fun onDestroy() {
        // Only a correctly finished form clears its saved draft, so an abandoned form keeps its
        // row for resuming later.
        if (finishCorrectly) {
            MainScope().launch {
                val application = application as SurveyApp
                withContext(Dispatchers.IO) {
                    val pendingFormDao = AppDb.getInstance(application)
                        .pendingFormDao()
                    // The non-null assertions require the app's client and user to be set whenever
                    // a finished form is destroyed.
                    pendingFormDao.deletePendingForm(application.client!!, application.user!!)
                }
            }
        }
        // super.onDestroy() runs at once, while the deletion finishes later on its own coroutine.
        super.onDestroy()
    }

    override fun saveState(responseJson: FormResponseJson) {
        val app = application as SurveyApp
        val db = AppDb.getInstance(this)
        MainScope().launch {
            val formsDao = db.formDao()
            val pending = db.pendingFormDao()
            val mPager: ViewPager2 = findViewById(R.id.mPager)

            // A response JSON with no "id" key gives -1 and saves nothing; with {"id": 42}, the
            // stored JSON for form 42 is looked up.
            val formId = responseJson.json.optLong("id", -1)
            if (formId != -1L) {
                val client = app.client
                val user = app.user
                val responses = responseJson.toString()
                withContext(Dispatchers.IO) {
                    val formData = formsDao.getFormJson(formId)
                    // If the form definition is not stored, or the client or user is null, nothing
                    // is written and no error is raised.
                    if (formData != null && client != null && user != null) {
                        pending.insert(
                            PendingFormEntity(
                                0,
                                client,
                                user,
                                formData,
                                responses,
                                mPager.currentItem
                            )
                        )
                    }
                }
            }
        }
    }
}
