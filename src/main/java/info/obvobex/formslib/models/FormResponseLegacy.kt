package info.obvobex.formslib.models

/**
 * A form in progress of the legacy pending_surveys table.
 */
class FormResponseLegacy(
    val client: String,
    val user: String,
    val survey: String,
    val response: String,
    val position: Int
)
