/*
 * Carries the form to open, the optional location and matching POI ids.
 */
package info.obvobex.surveyapp.main_lists

import android.location.Location

import info.obvobex.formslib.models.FormDef

data class FillFormState(val form: FormDef, val location: Location?, val poiIds: List<Long>?)
