package info.obvobex.surveyapp.db

// Empty class without members
class PoiExternalSyntheticBackport0
