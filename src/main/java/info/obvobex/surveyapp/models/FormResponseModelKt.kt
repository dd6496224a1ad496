package info.obvobex.surveyapp.models

import info.obvobex.surveyapp.db.FormResponseEntity

/**
 * The entity's id becomes dbId; arguments follow the constructor's order.
 */
fun FormResponseEntity.toFormResponseModel() = FormResponseModel(
        id, formId, name, client, user, timestamp, workId, response
)
