/*
 * Pairs a question definition with the answer item recorded for it.
 */
package info.obvobex.formslib.wizard

import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.models.QuestionResponseItem

data class QuestionAndResponse(val question: QuestionDef, val response: QuestionResponseItem)
