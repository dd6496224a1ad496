/*
 * Converts network POI groups to database entities and replaces the whole stored set in one DAO
 * call.
 */
package info.obvobex.surveyapp.data.repository

import info.obvobex.lib.pois.network.ApiPoiGroup
import info.obvobex.surveyapp.db.PoiGroupDao
import info.obvobex.surveyapp.utils.toPoiGroupEntity

class PoiGroupRepository (private val poiGroupDao: PoiGroupDao){
    fun deleteAllAndInsert(poiGroups: List<ApiPoiGroup>) {
        poiGroupDao.replaceAll(poiGroups.map { it.toPoiGroupEntity() })
    }
}
