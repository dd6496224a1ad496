package info.obvobex.formslib.wizard.ui

/**
 * What a question page asks of the activity hosting it: reading and storing answers.
 */
interface PageFragmentCallbacks {
    fun setQuestionResponse(questionId: Int, display: String, value: String?)
    fun getQuestionResponseValue(questionId: Int): String?
    fun getQuestionResponseDisplay(questionId: Int): String?
    fun savePendingSurveyState()
}
