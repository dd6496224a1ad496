/*
 * Holds the dialog's status and the loaded pois and groups, which default to NONE and empty lists.
 */
package info.obvobex.surveyapp.dialogs.fragments

import info.obvobex.surveyapp.db.Poi
import info.obvobex.surveyapp.db.PoiGroup

data class SelectPoiState(
    val status: Status = Status.NONE,
    val pois: List<Poi> = listOf(),
    val poiGroups: List<PoiGroup> = listOf()
)
