/*
 * A POI group with a local id, optional server id, name and colour.
 */
package info.obvobex.lib.pois.interfaces

interface LibraryPoiGroup {
    val localId: Long
    val serverId: Long?
    val name: String
    val color: String
}
