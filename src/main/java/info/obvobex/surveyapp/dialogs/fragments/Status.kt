/*
 * Phases of a load, kept in the status field of SelectPoiState.
 */
package info.obvobex.surveyapp.dialogs.fragments

enum class Status {
    LOADING,
    SUCCESS,
    ERROR,
    NONE
}
