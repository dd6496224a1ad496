package info.obvobex.lib.pois.newpoi

/**
 * Result of a POI validation.<br/>
 * Instances: Success or any error case that can happen.
 */
sealed class PoiValidationResult {
    object InvalidRemoteId : PoiValidationResult()
    object NoGroupAssigned : PoiValidationResult()
    object NoName : PoiValidationResult()
    object MissingVertices : PoiValidationResult()
    data class InvalidCustomFields(val fieldNames: List<String>) : PoiValidationResult() // Field labels
    /**
     * Success is the only outcome that is not an error.
     */
    object Success : PoiValidationResult()
}
