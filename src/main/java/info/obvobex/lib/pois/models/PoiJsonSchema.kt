package info.obvobex.lib.pois.models

/**
 * Wrapper for a POI JSON Schema
 */
data class PoiJsonSchema(val required: List<String>?, val properties: Map<String, PoiJsonSchemaItem>)
