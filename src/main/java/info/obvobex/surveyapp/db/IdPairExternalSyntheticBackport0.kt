/*
 * Empty class in the db package with no members or behaviour.
 */
package info.obvobex.surveyapp.db

class IdPairExternalSyntheticBackport0
