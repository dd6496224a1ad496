package info.obvobex.formslib.models

/**
 * One item of a response's responseStack, as Gson reads it.
 */
class FormItemDAO(
    val id: Long = 0,
    val type: String? = null,
    val response: String? = null,
    val responseDisplay: String? = null
)
