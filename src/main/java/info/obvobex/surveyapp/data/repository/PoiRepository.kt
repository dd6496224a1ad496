/*
 * Maps network POIs to database entities for upserting, deletes stored POIs by server id, and
 * checks whether any POIs exist.
 */
package info.obvobex.surveyapp.data.repository

import info.obvobex.lib.pois.network.ApiPoi
import info.obvobex.surveyapp.db.PoiDao
import info.obvobex.surveyapp.utils.toPoiEntity

class PoiRepository(private val poiDao: PoiDao) {
    suspend fun hasPois() = poiDao.count() > 0

    fun insertOrUpdate(pois: List<ApiPoi>) {
        poiDao.insertOrUpdate(pois.map { it.toPoiEntity() })
    }

    fun removePois(pois: List<ApiPoi>) {
        poiDao.deleteByServerIds(pois.map { it.id })
    }
}
