package info.obvobex.formslib.repository

/**
 * Stores a form's answers while it is filled; the host application provides it through
 * [FormsModule].
 */
interface FormsRepository {
    /**
     * Stores the draft [pendingFormId] (0 for a new one), or ends it when [completed]. Returns the
     * id of the stored draft, or 0 when the store keeps no ids.
     */
    suspend fun storeFormInProgress(
        formId: Long,
        formName: String?,
        responses: String,
        currentPage: Int,
        jobId: Long?,
        currentTime: Long,
        completed: Boolean,
        pendingFormId: Long
    ): Long
}
