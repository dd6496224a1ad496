/*
 * Room data access for PoiGroup rows, looked up by either local or server id, where a null
 * serverId marks a local-only row. replaceAll combines the reads, the delete and the inserts in
 * one transaction, so a server refresh keeps local-only rows and known local ids.
 */
package info.obvobex.surveyapp.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface PoiGroupDao {
    @Query("SELECT * FROM PoiGroup WHERE localId = :localId")
    fun getPoiGroupByLocalId(localId: Long): PoiGroup?

    @Query("SELECT * FROM PoiGroup WHERE serverId = :serverId")
    fun getPoiGroupByServerId(serverId: Long): PoiGroup?

    @Query("SELECT count(localId) FROM PoiGroup")
    fun count(): Int

    @Query("SELECT * FROM PoiGroup")
    fun getPoiGroups(): List<PoiGroup>

    @Query("SELECT localId, serverId FROM PoiGroup WHERE serverId is not NULL")
    fun getNonLocalPoiGroupIds(): List<IdPair>

    @Query("SELECT * FROM PoiGroup WHERE serverId is NULL")
    fun getLocalPoiGroups(): List<PoiGroup>

    @Query("SELECT * FROM PoiGroup WHERE localId in (:localIds)")
    fun getPoiGroupsFromLocalIds(localIds: List<Long>): List<PoiGroup>

    @Query("SELECT * FROM PoiGroup WHERE serverId in (:serverIds)")
    fun getPoiGroupsFromServerIds(serverIds: List<Long>): List<PoiGroup>

    /**
     * REPLACE overwrites a row whose localId or unique serverId collides instead of failing; the
     * returned row ids follow input order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(poiGroups: List<PoiGroup>): List<Long>

    @Delete
    fun delete(poiGroups: List<PoiGroup>)

    @Update
    fun update(vararg poiGroups: PoiGroup)

    @Query("DELETE FROM PoiGroup")
    fun deleteAllPoiGroups()

    /**
     * Replaces all groups with the given ones, keeping the local-only groups and reusing the
     * local ids of groups whose server id is already stored.
     */
    @Transaction
    fun replaceAll(poiGroups: List<PoiGroup>): List<Long> {
        val localPoiGroups = getLocalPoiGroups()
        // Keyed by serverId, so a group with a null serverId finds no entry below and keeps its
        // own localId.
        val nonLocalPoiGroupIds = getNonLocalPoiGroupIds().associateBy { it.serverId }

        // Example: stored localId 5 with serverId 42, incoming serverId 42 with localId 0, gives
        // localId 5; an unmatched localId 0 gets a fresh generated id.
        val groups = poiGroups.map { group ->
            group.copy(localId = nonLocalPoiGroupIds[group.serverId]?.localId ?: group.localId
            )
        }

        deleteAllPoiGroups()
        // Local-only groups were read before the delete, so they come back with their original
        // localIds.
        insert(localPoiGroups)
        return insert(groups)
    }
}
