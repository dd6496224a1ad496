/*
 * A form wizard page that captures the device location as a "latitude,longitude,accuracy" string
 * and accepts it only when the fix is accurate enough. Where the question's validation lists
 * bounds, POI ids or POI group ids, the fix must also fall inside one of those areas. The host
 * activity, bound in onInitialised as a LocationUpdatesHandler, streams fixes to this page. Each
 * fix goes through onLocationChanged, the accuracy check and an area check run on IO, and ends in
 * showCheckResult, which on success stores the response and stops updates. Separately, the listed
 * POIs and groups are loaded on IO and shown as rows, and both coroutine scopes are cancelled in
 * onDestroy.
 */
package info.obvobex.formslib.wizard.ui

import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.utils.MapUtils
import info.obvobex.formslib.wizard.model.SimpleLocationListener
import info.obvobex.lib.pois.PoisModule
import info.obvobex.lib.pois.interfaces.LibraryPoi
import info.obvobex.lib.pois.interfaces.LibraryPoiGroup
import java.util.LinkedList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GeoFragment : BaseFragment(), SimpleLocationListener {

    /**
     * Null until onInitialised runs; until then every start or stop call through the safe-call
     * operator does nothing.
     */
    private var mLocationHandler: LocationUpdatesHandler? = null

    /**
     * Each scope has its own Job so onDestroy can cancel POI loading and area checks;
     * Dispatchers.Main lets their results touch views directly.
     */
    private val loadPoisAndPoiGroupsJob = Job()
    private val loadPoisAndPoiGroupsScope = CoroutineScope(Dispatchers.Main + loadPoisAndPoiGroupsJob)

    private val checkGeoJob = Job()
    private val checkGeoScope = CoroutineScope(Dispatchers.Main + checkGeoJob)

    /**
     * Filled only by loadAndShowPoisAndPoiGroupsAsync, which replaces the contents, and read by
     * showPoisAndPoiGroups.
     */
    private val pois = LinkedList<LibraryPoi>()
    private val poiGroups = LinkedList<LibraryPoiGroup>()
    private val hiddenPoiGroups = LinkedList<LibraryPoiGroup>()

    override fun getItemViewId() = R.layout.fragment_page_geo

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(android.R.id.title).apply {
            text = question.text
            movementMethod = ScrollingMovementMethod()
        }

        val poiIds = question.validation?.poiIds
        val poiGroupIds = question.validation?.poiGroupIds

        // Null and empty id lists are treated alike: with neither, the section is hidden and the
        // repository is never queried.
        if (poiIds.isNullOrEmpty() && poiGroupIds.isNullOrEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.poisAndPoiGroupsLayout).visibility =
                View.GONE
        } else {
            loadAndShowPoisAndPoiGroupsAsync(poiIds, poiGroupIds)
        }


        // A non-blank saved response is shown as valid without a new fix, and no location updates
        // are started for it.
        val text = responseValue
        if (text.isNullOrBlank()) {
            requireView().findViewById<TextView>(R.id.textViewLocationStatus).apply {
                this.setText(R.string.geo_status_searching)
            }
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            startLocationUpdates()
        } else {
            requireView().findViewById<TextView>(R.id.textViewLocationStatus).apply {
                setText(R.string.geo_status_found)
            }
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            showCheckResult(true, text)
        }
    }

    private fun loadAndShowPoisAndPoiGroupsAsync(
        poiIds: ArrayList<Long>?,
        poiGroupIds: ArrayList<Long>?
    ) {
        loadPoisAndPoiGroupsScope.launch {
            // If the application is not a PoisModule the repository is null, so all three lists
            // come back empty and no rows are added.
            val (loadedPois, loadedPoiGroups, loadedHiddenPoiGroups) =
                withContext(Dispatchers.IO) {
                    val repository = (requireActivity().application as? PoisModule)?.poiRepository
                    val groups = poiGroupIds?.let { repository?.getPoiGroupsByIds(it) }.orEmpty()
                    val poiList = poiIds?.let { repository?.getPoisByIds(it) }.orEmpty()
                    // groups of the listed pois, used only to color their icons
                    val hiddenGroups = repository
                        ?.getPoiGroupsByLocalIds(poiList.mapNotNull { it.localGroupId })
                        .orEmpty()
                    Triple(poiList, groups, hiddenGroups)
                }
            // Each list is cleared before filling, so it holds only the latest load.
            pois.clear()
            pois.addAll(loadedPois)
            poiGroups.clear()
            poiGroups.addAll(loadedPoiGroups)
            hiddenPoiGroups.clear()
            hiddenPoiGroups.addAll(loadedHiddenPoiGroups)
            showPoisAndPoiGroups()
        }
    }

    /**
     * Group rows come first with a tack icon tinted by the group color, then one row per POI.
     * Color.parseColor throws on a string it cannot parse.
     */
    private fun showPoisAndPoiGroups() {
        for (poiGroup in poiGroups) {
            val view = View.inflate(requireContext(), R.layout.item_poi, null)
            view.findViewById<TextView>(R.id.txtName).text = poiGroup.name
            view.findViewById<AppCompatImageView>(R.id.imgIcon)
                .setImageResource(R.drawable.ic_tacks)
            view.findViewById<AppCompatImageView>(R.id.imgIcon)
                .setColorFilter(Color.parseColor(poiGroup.color))

            requireView().findViewById<LinearLayout>(R.id.poisAndPoiGroupsLayout).addView(view)
        }
        for (poi in pois) {
            val view = View.inflate(requireContext(), R.layout.item_poi, null)
            view.findViewById<TextView>(R.id.txtName).text = poi.name
            // A POI with a null localGroupId never matches, so its row keeps the layout's default
            // icon colors.
            val group = hiddenPoiGroups.firstOrNull {
                poi.localGroupId != null && it.localId == poi.localGroupId
            }
            group?.apply {
                view.findViewById<AppCompatImageView>(R.id.imgIcon)
                    .setColorFilter(Color.parseColor(group.color))
            }
            requireView().findViewById<LinearLayout>(R.id.poisAndPoiGroupsLayout).addView(view)
        }
    }

    /**
     * Fails fast with ClassCastException when the host activity does not implement
     * LocationUpdatesHandler.
     */
    override fun onInitialised() {
        mLocationHandler = if (activity is LocationUpdatesHandler) {
            activity as LocationUpdatesHandler
        } else {
            throw ClassCastException(
                "Activity must implement LocationUpdatesHandler"
            )
        }
    }

    override fun onDestroyView() {
        // Updates started with this view stop with it, so no later fix reaches a destroyed page.
        stopLocationUpdates()
        super.onDestroyView()
    }

    /**
     * Cancelling the Jobs drops any pending load or area check, so neither touches views after the
     * fragment is gone.
     */
    override fun onDestroy() {
        loadPoisAndPoiGroupsJob.cancel()
        checkGeoJob.cancel()
        super.onDestroy()
    }

    override fun onLocationChanged(location: Location?) {
        location?.apply {
            Log.d("FORM_LOCATION", this.toString())
            // The limit defaults to 50 and is raised to 10 when set lower. For example, maxError 5
            // becomes 10, so a fix with accuracy 8 passes. With maxError 30, a fix with accuracy
            // 40 shows the "30 m" error, and updates keep running.
            var maxError = question.validation?.maxError ?: 50
            // never demand more than 10 m of accuracy
            if (maxError <= 10) maxError = 10
            if (this.accuracy <= maxError) {
                checkIfLocationIsInsideValidAreas(this)
            } else {
                requireView().findViewById<TextView>(R.id.textViewLocationStatus).apply {
                    text = getString(R.string.error_exceeds_max, maxError.toString() + " m")
                    setTextColor(ContextCompat.getColor(requireContext(), R.color.failure))
                }
            }
        }
    }

    private fun checkIfLocationIsInsideValidAreas(location: Location) {
        // Built before the check so the value stored on success matches the fix that was checked,
        // e.g. "52.1,4.3,8.0".
        val currentValue =
            "${location.latitude},${location.longitude},${location.accuracy}"

        val latLngBounds = question.validation?.latLngBounds ?: ArrayList()
        val poiIds = question.validation?.poiIds ?: ArrayList()
        val poiGroupIds = question.validation?.poiGroupIds ?: ArrayList()
        // With no areas configured, any fix that passed the accuracy check is accepted at once.
        if (latLngBounds.isEmpty() && poiIds.isEmpty() && poiGroupIds.isEmpty()) {
            showCheckResult(true, currentValue)
        } else {

            requireView().findViewById<TextView>(R.id.textViewLocationStatus)?.apply {
                this.setText(R.string.evaluating_location)
            }
            checkGeoScope.launch {
                val isInsideValidAreas = withContext(Dispatchers.IO) {
                    var isInside = false
                    // Bounds are checked first; the POI repository is queried only when no bounds
                    // contain the fix.
                    if (latLngBounds.isNotEmpty()) isInside = isInsideBounds(location, latLngBounds)

                    if (!isInside) {
                        val poIs = getPois(location, poiIds, poiGroupIds)
                        // A null list means no PoisModule was found, so the result rests on the
                        // bounds check alone.
                        if (poIs != null)
                            isInside = isLocationInRangeOfPois(location, poIs)
                    }
                    isInside
                }
                showCheckResult(isInsideValidAreas, currentValue)
            }
        }
    }

    /**
     * Asks the repository for POIs, filtered by the given ids or group ids, that contain the
     * coordinates; the final in-range test is still done by isLocationInRangeOfPois.
     */
    private suspend fun getPois(
        location: Location,
        poiIds: ArrayList<Long>,
        poiGroupIds: ArrayList<Long>
    ): List<LibraryPoi>? {
        val pdApp = requireActivity().application
        if (pdApp is PoisModule) {
            return pdApp.poiRepository.getPoisContainingLocationByIdsOrGroupIds(
                location.latitude,
                location.longitude,
                poiIds,
                poiGroupIds
            )
        } else Log.w("POIS_MODULE", "application class must implement PoiModuleDaos")
        return null
    }

    private fun showCheckResult(
        isInsideValidAreas: Boolean,
        currentValue: String
    ) {
        // Only success stores the value and stops updates; on failure updates keep running, so the
        // next fix is checked again.
        if (isInsideValidAreas) {
            requireView().findViewById<TextView>(R.id.textViewLocationStatus).apply {
                this.text = getText(R.string.location_is_valid)
                this.setTextColor(ContextCompat.getColor(requireContext(), R.color.success))
            }

            setResponse(currentValue)
            stopLocationUpdates()
        } else {
            requireView().findViewById<TextView>(R.id.textViewLocationStatus).apply {
                this.text = getText(R.string.not_inside_areas)
                this.setTextColor(ContextCompat.getColor(requireContext(), R.color.failure))
            }
        }
    }

    /**
     * A POI matches when the point lies inside its geofence or its shortest distance to the fence
     * is below ERROR_MARGIN (50.0). The first match ends the loop.
     */
    private fun isLocationInRangeOfPois(location: Location, pois: List<LibraryPoi>): Boolean {
        for (poi in pois) {
            val loc = LatLng(location.latitude, location.longitude)

            if (MapUtils.isInsideGeofence(loc, poi)) return true

            val distance = MapUtils.shortestDistanceToGeofence(loc, poi)
            if (distance < ERROR_MARGIN) return true
        }
        return false
    }

    /**
     * A null or empty list gives false; LatLngBounds.contains tests each box in turn until one
     * holds the point.
     */
    private fun isInsideBounds(location: Location, bounds: ArrayList<LatLngBounds>?): Boolean {
        bounds?.forEach {
            val contain = it.contains(LatLng(location.latitude, location.longitude))
            if (contain) {
                return true
            }
        }

        return false
    }

    /**
     * Requests updates again only for required questions; optional ones leave the location unset.
     */
    override fun permissionNotGranted() {
        if (question.required)
            startLocationUpdates()
    }

    /**
     * The listener is registered before updates start, so the first fix reaches onLocationChanged.
     */
    private fun startLocationUpdates() {
        mLocationHandler?.setLocationListener(this)
        mLocationHandler?.startLocationUpdates()
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE

    }

    /**
     * Updates stop before the listener is cleared, in the reverse order of startLocationUpdates.
     */
    private fun stopLocationUpdates() {
        mLocationHandler?.stopLocationUpdates()
        mLocationHandler?.setLocationListener(null)
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
    }

    /**
     * The contract the host activity must meet; this page drives updates only through these three
     * calls.
     */
    interface LocationUpdatesHandler {
        fun setLocationListener(locationListener: SimpleLocationListener?)
        fun startLocationUpdates()
        fun stopLocationUpdates()
    }

    companion object {
        /**
         * Compared against MapUtils.shortestDistanceToGeofence in isLocationInRangeOfPois.
         */
        private const val ERROR_MARGIN = 50.0
        /**
         * Two factories: one builds the page from a key, the other from a full QuestionDef.
         */
        fun create(key: String): GeoFragment = GeoFragment().withKey(key)
        fun create(question: QuestionDef): GeoFragment = GeoFragment().forQuestion(question)
    }
}
