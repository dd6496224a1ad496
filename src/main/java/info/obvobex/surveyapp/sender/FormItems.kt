/*
 * Gson target holding a response's form items under responseStack.
 */
package info.obvobex.surveyapp.sender

import info.obvobex.formslib.models.FormItemDAO

data class FormItems(val responseStack:List<FormItemDAO>)
