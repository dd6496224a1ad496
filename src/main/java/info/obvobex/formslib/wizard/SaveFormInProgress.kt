/*
 * Stores the current responses and page as an uncompleted form and, while the activity has no
 * pending form id, adopts the id the repository returns, so later saves pass it.
 */
package info.obvobex.formslib.wizard

import android.util.Log

suspend fun saveFormInProgress(responses: String, activity: FlutterFormsActivity, currentPage:Int, jobId:Long?)
{

    val newPendingFormId = activity.formsRepository?.storeFormInProgress(
        formId = activity.survey.id,
        formName = activity.survey.title,
        responses = responses,
        currentPage = currentPage,
        completed = false,
        pendingFormId = activity.currentPendingFormId,
        currentTime = System.currentTimeMillis(),
        jobId = jobId
    )
    Log.d("form-in-progress","newPendingFormId=$newPendingFormId")
    if (activity.currentPendingFormId==0L)
        newPendingFormId?.let {
            activity.currentPendingFormId=it
        }
}
