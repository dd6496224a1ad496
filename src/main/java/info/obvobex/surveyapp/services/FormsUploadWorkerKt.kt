@file:JvmName("FormsUploadWorkerKt")

package info.obvobex.surveyapp.services

import info.obvobex.formslib.models.FormResponseDAO
import info.obvobex.surveyapp.db.FormResponseEntity

/**
 * Argument order follows the FormResponseDAO constructor.
 */
fun FormResponseEntity.toLibApiFormResponse(): FormResponseDAO = FormResponseDAO(
    id,
    formId,
    name,
    timestamp,
    response
)
