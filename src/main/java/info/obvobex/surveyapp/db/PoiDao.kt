/*
 * Room access for pois: inserts, updates, lookups by ids, name and map bounds, and deletes.
 * Location queries test each row's stored bounding box. insertOrUpdate merges an incoming list,
 * matching rows on serverId.
 */
package info.obvobex.surveyapp.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface PoiDao {
    @Insert
    fun insert(poi: Poi): Long

    @Insert
    fun insert(pois: List<Poi>)

    @Update
    fun update(poi: Poi): Int

    @Query("SELECT * FROM pois WHERE localId = :localId")
    fun getPoiByLocalId(localId: Long): Poi

    @Query("SELECT * FROM pois WHERE serverId = :serverId")
    fun getPoiByServerId(serverId: Long): Poi?

    @Query("SELECT * FROM pois WHERE serverId IN (:serverIds)")
    fun getPoisFromServerIds(serverIds: List<Long>): List<Poi>

    @Query("SELECT * FROM pois WHERE localId IN (:localIds)")
    fun getPoisFromLocalIds(localIds: List<Long>): List<Poi>

    @Query("SELECT * FROM pois WHERE serverGroupId IN (:serverGroupIds)")
    fun getPoisFromGroupIds(serverGroupIds: List<Long>): List<Poi>

    /**
     * The caller supplies the LIKE pattern and its wildcards. Only the stored name is lowercased,
     * so the hint must be lowercase too.
     */
    @Query("SELECT * FROM pois WHERE LOWER(name) COLLATE UNICODE LIKE :hint")
    fun getPoisByHint(hint: String): List<Poi>

    /**
     * Overlap test with strict bounds. A row spanning latitude 10 to 20 matches a query from 15 to
     * 30, because 20 > 15 and 10 < 30. A row that only touches an edge is excluded.
     */
    @Query("SELECT * FROM pois WHERE northEastLatitude >  :swLat"
            + " AND southWestLatitude < :neLat"
            + " AND northEastLongitude >  :swLng"
            + " AND southWestLongitude < :neLng")
    fun getPoisInsideBounds(swLat: Double, swLng: Double, neLat: Double, neLng: Double): List<Poi>

    /**
     * Strict comparisons, so a point lying exactly on a box edge is not matched.
     */
    @Query("SELECT * FROM pois WHERE northEastLatitude > :latitude"
            + " AND southWestLatitude < :latitude"
            + " AND northEastLongitude > :longitude"
            + " AND southWestLongitude < :longitude"
    )
    fun getPoisWhichBoundsContainLocation(latitude: Double, longitude: Double): List<Poi>

    @Query("SELECT COUNT(*) FROM pois")
    fun count(): Int

    /**
     * Reads the PoiGroup table. A null serverGroupId matches no row, so null is returned.
     */
    @Query("SELECT localId FROM PoiGroup WHERE serverId = :serverGroupId")
    fun getPoiGroupLocalId(serverGroupId: Long?): Long?

    @Delete
    fun delete(pois: List<Poi>)

    @Query("DELETE FROM pois")
    fun deleteAllPois()

    @Query("DELETE FROM pois WHERE serverId IN (:serverIds)")
    fun deleteByServerIds(serverIds: List<Long>)

    @Query("DELETE FROM pois WHERE serverId = :serverId")
    fun deleteByServerId(serverId: Long)

    /**
     * Bounds here are inclusive. A row qualifies by its own serverId or by its serverGroupId. An
     * empty list makes its IN test match nothing.
     */
    @Query("SELECT * FROM pois WHERE northEastLatitude >= :latitude AND southWestLatitude <= :latitude"
            + " AND northEastLongitude >= :longitude AND southWestLongitude <= :longitude"
            + " AND (serverId IN (:poiServerIds) OR serverGroupId IN (:groupIds))"
    )
    fun getPoisContainingLocationByIdsOrGroupIds(latitude: Double, longitude: Double, poiServerIds: List<Long>, groupIds: List<Long>): List<Poi>

    @Transaction
    fun insertOrUpdate(pois: List<Poi>) {
        pois.forEach { poi ->
            val existingPoi = poi.serverId?.let { serverId -> getPoiByServerId(serverId) }
            // A poi with a null serverId never finds a match, so it is always inserted.
            if(existingPoi != null) {
                // Reusing the stored localId makes the update hit that row. All other fields come
                // from the incoming poi.
                val updatedPoi = poi.copy(localId = existingPoi.localId)
                update(updatedPoi)
            } else {
                insert(poi)
            }
        }
    }
}
