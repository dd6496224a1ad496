package info.obvobex.formslib.models

/**
 * A stored form response as the upload calls take it: the form (survey) id, its name, when it was
 * answered and the response JSON.
 */
class FormResponseDAO(
    val id: Int,
    val surveyID: Long,
    val name: String,
    val timestamp: Long,
    val response: String,
    val workId: Long = -1L,
    val client: String = ""
)
