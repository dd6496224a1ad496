package info.obvobex.formslib.wizard

import info.obvobex.formslib.models.ExternalPhone
import info.obvobex.formslib.models.FormDef

/**
 * What the Flutter side gets with "form-fill": the form, the theme colours, and any saved answers
 * and page to go on from. Sent as Gson JSON.
 */
data class FormExecution(
    val primaryColour: String,
    val accentColour: String,
    val selectedColour: String,
    val formData: FormDef,
    val externalPhone: ExternalPhone?,
    val contactEmail: String?,
    val userResponses: String?,
    val currentPage: Int
)
