package info.obvobex.surveyapp.db

// Empty class without members
class IdPairExternalSyntheticBackport0
