/*
 * Stores the finished responses through the same repository call as progress saves, marked
 * completed, with page 0 and the activity's current pending form id.
 */
package info.obvobex.formslib.wizard

suspend fun saveFormResult(responses:String,
                           activity: FlutterFormsActivity, jobId: Long?)
{
    activity.formsRepository?.storeFormInProgress(
        formId = activity.survey.id,
        formName = activity.survey.title,
        responses = responses,
        currentPage = 0,
            completed = true,
            pendingFormId = activity.currentPendingFormId,
            currentTime = System.currentTimeMillis(),
            jobId = jobId
    )
}
