package info.obvobex.formslib.wizard.model

/**
 * One row of the review page: a question and the text of its answer.
 */
data class ReviewItem(
    val questionId: Int,
    val index: Int,
    val title: String,
    val displayValue: String?,
    val type: String
)
