package info.obvobex.surveyapp.fragments

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.snackbar.Snackbar

import info.obvobex.formslib.models.FormDef
import info.obvobex.surveyapp.R
import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.db.AppDb
import info.obvobex.surveyapp.db.FormEntity
import info.obvobex.surveyapp.db.Poi
import info.obvobex.surveyapp.utils.DownloadUtils
import info.obvobex.surveyapp.utils.PoiUtils

import java.util.LinkedList

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Null gives an empty list. Parts that are not plain longs are skipped, e.g. "1, 2,x,3" gives [1,
 * 3].
 */
internal fun String?.toIdList(): List<Long>{
    if(this == null) return emptyList()
    val res = mutableListOf<Long>()
    for(s in this.split(",")){
        s.toLongOrNull()?.let {
            res.add(it)
        }
    }
    return res
}

class ExistingSurveyFragment : Fragment(), FormListRecyclerViewAdapter.FormItemClickListener {
    private lateinit var adapter: FormListRecyclerViewAdapter
    private var mFormClickHandler: FormClickHandler? = null
    private var mFusedLocationProviderClient: FusedLocationProviderClient? = null
    private lateinit var mLocationRequest: LocationRequest
    private var locationAlertDialog: AlertDialog? = null
    internal var mLastLocation: Location? = null
    var title: String? = null

    //listed form groups
    private val validFormsTask = Job()
    private val validFormsScope = CoroutineScope(Dispatchers.Main + validFormsTask)

    //downloads
    private val downloadAllTask = Job()
    private val downloadAllScope = CoroutineScope(Dispatchers.Main + downloadAllTask)

    private val mHandler = Handler()
    /**
     * Set when the fragment is created, so the first check after creation waits out the rest of
     * the five minutes rather than downloading at once.
     */
    private var lastUpdateTime = System.currentTimeMillis()

    private val mDownloader = Runnable {
        val currentDiff = System.currentTimeMillis() - lastUpdateTime
        Log.d("FORMS_HANDLER", "Running handler. Diff: $currentDiff")
        // Runs at most once per FIVE_MINUTES (300000 ms) since the last finished download. If the
        // last one finished 2 minutes ago, the next check is posted 3 minutes out instead of
        // downloading now.
        if (currentDiff > FIVE_MINUTES) {
            Log.d("FORMS_HANDLER", "Download!")
            downloadAll(false)
            Log.d("FORMS_HANDLER", "Schedule to 5 minutes from now.")
            // Reposts itself, so one posted instance keeps a single chain going until onPause
            // removes it.
            postDownloader(FIVE_MINUTES)
        } else {
            val newDiff = FIVE_MINUTES - currentDiff
            Log.d(
                "FORMS_HANDLER",
                "Schedule to ${(newDiff / 1000.0 / 60 * 100).roundToInt() / 100.0} minutes from now."
            )
            postDownloader(newDiff)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            title = getString(TITLE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_new_survey_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Stays visible until showResults finds at least one form.
        requireView().findViewById<LinearLayout>(R.id.loadingLocationLayout).visibility = View.VISIBLE
        adapter = FormListRecyclerViewAdapter()
        // let the activity handle the clicked forms
        if (requireActivity() is FormClickHandler) {
            mFormClickHandler = requireActivity() as FormClickHandler
        }
        adapter.setItemClickListener(this)
        // Set the layout manager
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // Set the swipe down to refresh function
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            downloadAll(true)
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeColors(
            ContextCompat.getColor(requireContext(), R.color.secondaryColor)
        )
    }

    private fun postDownloader(periodicity: Long) {
        // run the downloader after [periodicity] milliseconds
        mHandler.postDelayed(mDownloader, periodicity)
    }

    private fun downloadAll(showFeedback: Boolean = false) {
        downloadAllScope.launch {
            val allDone = withContext(Dispatchers.IO) {
                val app = requireContext().applicationContext as SurveyApp

                //login
                app.api.login()

                //download forms
                DownloadUtils.downloadForms(app)

                //list the forms which are available for the last location
                mLastLocation?.let { execValidFormsTask(it) }

                // Taken in seconds, before the POI downloads start, and passed to downloadPois.
                val currentTime = System.currentTimeMillis() / 1000
                //download the POI groups updated /added on server
                DownloadUtils.downloadPoiGroups(app, app.poisChangedDate)

                //download the POIs updated /added on server
                val result = DownloadUtils.downloadPois(
                    app,
                    currentTime,
                    changedDate = app.poisChangedDate
                )


                //here could be better handling of errors for each task
                return@withContext result.first
            }


            // Updated whether or not the downloads had errors, which pushes the next periodic
            // check back five minutes.
            lastUpdateTime = System.currentTimeMillis()

            // Stops the swipe spinner when the download was started by a pull-to-refresh.
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            }

            //show feedback
            if (showFeedback && allDone== false) {
                val snackbar = Snackbar.make(
                    requireView().findViewById<RecyclerView>(R.id.recyclerView),
                    R.string.error_while_downloading,
                    Snackbar.LENGTH_LONG
                )
                snackbar.show()
            }
        }
    }

    override fun onResume() {
        mLocationRequest = createLocationRequest()
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(requireContext())
        checkLocationProviderEnabled()
        startLocationUpdates()
        // A delay of 0 makes the first check run right away. onPause removes the callback, so each
        // resume starts exactly one chain.
        postDownloader(0)
        super.onResume()
    }

    /**
     * Displays the window "enable location provider" when no location provider is enabled
     */
    private fun checkLocationProviderEnabled() {
        // Skips the check while the dialog is showing, so repeated resumes do not stack dialogs.
        if (locationAlertDialog == null || locationAlertDialog?.isShowing != true) {
            val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
            var gpsEnabled = false
            var networkEnabled = false
            // An exception from isProviderEnabled leaves the provider counted as disabled.
            try {
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            } catch (e: Exception) {
            }

            try {
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            } catch (e: Exception) {
            }

            // The dialog appears only when both GPS and network providers are off.
            if (!gpsEnabled && !networkEnabled) {
                locationAlertDialog = AlertDialog.Builder(requireContext())
                    .setTitle(R.string.location_provider_disabled_title)
                    .setMessage(R.string.location_provider_disabled_message)
                    .setPositiveButton(R.string.enable) { _, _ -> startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                    .show()
            }
        }
    }


    override fun onPause() {
        super.onPause()
        stopLocationUpdates()
        // Without this, the next onResume would post a second chain alongside the first.
        mHandler.removeCallbacks(mDownloader)
    }

    /**
     * stops the LocationUpdates
     */
    private fun stopLocationUpdates() {
        // Null before the first onResume. In that case nothing is removed.
        mFusedLocationProviderClient?.removeLocationUpdates(mLocationCallback)
    }

    private val mLocationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            onLocationChanged(locationResult.lastLocation)
        }
    }

    /**
     * starts the LocationUpdates
     */
    private fun startLocationUpdates() {
            // check for permission
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //request gps access permission
                requestLocationPermission()
            } else {
                //request location updates
                mFusedLocationProviderClient?.requestLocationUpdates(
                    mLocationRequest,
                    mLocationCallback,
                    Looper.myLooper()
                )
            }
    }

    private fun onLocationChanged(location: Location) {
        //update the last position
        var replaceLastLocation =
            mLastLocation == null //first time mLastLocation is null, we need to replace it

        // A location without accuracy can only replace the last one through the TWO_MINUTES rule
        // below. The !! is sound because replaceLastLocation is false only when mLastLocation is
        // non-null.
        if (!replaceLastLocation && location.hasAccuracy()) {
            //check if the new location is at least as accurate as the last one
            if (location.accuracy <= mLastLocation!!.accuracy) {
                replaceLastLocation = true
            }
        }

        //check if we should update the current location using time, mostly useful after tunnels or elevators we recover gps faster
        if (!replaceLastLocation &&
            location.time - mLastLocation!!.time >= TWO_MINUTES
        ) {
            replaceLastLocation = true
        }

        //replace the last location
        if (replaceLastLocation) {
            mLastLocation = location
        }


        // Only a replaced location rebuilds the list, so frequent worse fixes do not relaunch the
        // query.
        if (replaceLastLocation) {
            //update
            execValidFormsTask(location)
        }
    }

    override fun onAvailableFormClick(form: FormEntity) {
        // The form JSON is read off the main thread. A null result and a parse failure each show
        // their own toast.
        MainScope().launch {
            //get the formDef json from the database
            val formJson =  withContext(Dispatchers.IO) {
                return@withContext AppDb.getInstance(requireContext()).formDao().getFormJson(form.id)
            }
            if (formJson == null) {
                Toast.makeText(requireActivity(), R.string.error_form_not_found, Toast.LENGTH_LONG).show()
            } else {
                val formDefinition: FormDef? = FormDef.generateForm(formJson)
                if (formDefinition != null) {
                    // Nothing happens when the activity does not implement FormClickHandler.
                    // mLastLocation may be null here.
                    mFormClickHandler?.onFormClick(formDefinition, mLastLocation)
                } else {
                    Toast.makeText(requireActivity(), R.string.error_parsing_form, Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }

    /**
     * Executes the task to list the forms associated to the valid pois for the location
     * @param location
     */
    internal fun execValidFormsTask(location: Location) {
        validFormsScope.launch {
            val formLists = withContext(Dispatchers.IO) {
                val db = AppDb.getInstance(requireContext())

                //get the valid POIs for the location
                val validPOIs = LinkedList<Poi>()
                // This query only tests the rectangular bounds. The polygon check below drops POIs
                // whose bounds contain the point but whose shape does not.
                val pois = db.poiDao().getPoisWhichBoundsContainLocation(
                    location.latitude,
                    location.longitude
                )

                // get the real valid POIs, from the bounds valid POI check using the polygon bounds
                for (poi in pois) {
                    val target = LatLng(location.latitude, location.longitude)
                    if (PoiUtils.isInsideGeofence(target, poi)) {
                        validPOIs.add(poi)
                    }
                }

                // get all the forms from the database
                val formList = db.formDao().all()


                //lists with the forms that the current location is valid
                val localValidFormList = ArrayList<FormEntity>()
                //lists with the forms that the current location is NOT valid
                val localNotValidFormList = ArrayList<FormEntity>()

                //we have all the POIs and all the forms
                for (form in formList) {
                    val formPoiIds = form.poiIds.toIdList()
                    val formPoiGroupIds = form.poiGroupIds.toIdList()
                    // Forms with no POIs and no POI groups are valid at every location.
                    if (formPoiIds.isEmpty() && formPoiGroupIds.isEmpty())
                    {
                        //form without related POIs, neither POI groups
                        //it will fails if all the forms are assigned to a POI group or a POI
                        //nobody need to be so cruel!
                        localValidFormList.add(form)
                    }
                    else if (validPOIs.isNotEmpty()) {
                        //we need to check if the current location is valid for the form
                        var i = 0
                        while (i < validPOIs.size) {

                            // get the related POI group ID
                            val poiGroupId = validPOIs[i].serverGroupId
                            // A match on either the POI's group id or the POI's own id is enough.
                            if (formPoiGroupIds.contains(poiGroupId) || formPoiIds.contains(validPOIs[i].serverId)) {
                                //the POI or group is in the list of POI/groups of the current form, so the current location is valid for the form, the form is valid
                                localValidFormList.add(form)
                                //we found at least one, so we can finish the search
                                break
                            }
                            i++
                        }
                        //the POI nor POI group it is not in the list of POI/groups of the current form, so the current location is not valid for the form, the form is not valid
                        if (i == validPOIs.size) {
                            localNotValidFormList.add(form)
                        }
                    } else {
                        //we have no POIs for the current location and the current form has POIs/POIGroups, the form is not valid
                        localNotValidFormList.add(form)
                    }
                }

                return@withContext Pair(localValidFormList, localNotValidFormList)
            }

            showResults(formLists.first, formLists.second)
        }
    }

    private fun showResults(validFormList: List<FormEntity>, invalidFormList: List<FormEntity>) {
        // With no forms at all, the loading layout stays visible. Only the spinner is hidden and
        // the message replaced.
        if (validFormList.isEmpty() && invalidFormList.isEmpty()) {
            requireView().findViewById<ProgressBar>(R.id.progressBarGPS).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.txtGPSMessage).text = getString(R.string.no_surveys_available)
        } else {
            // Hiding the loading layout shows the list. This happens only once at least one form
            // exists.
            requireView().findViewById<LinearLayout>(R.id.loadingLocationLayout).visibility = View.GONE
            //update the adapter
            adapter.setItems(validFormList, invalidFormList)
        }
    }

    private fun requestLocationPermission() {
        val permissionList = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        ActivityCompat.requestPermissions(requireActivity(), permissionList, REQUEST_FINE_LOCATION)
    }

    private fun createLocationRequest(): LocationRequest {
        val locationRequest = LocationRequest()
        // Updates come every 30 s, but may arrive as often as every 5 s.
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = UPDATE_INTERVAL
        locationRequest.fastestInterval = FASTEST_INTERVAL

        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(locationRequest)

        val locationSettingsRequest = builder.build()
        LocationServices.getSettingsClient(requireContext())
            .checkLocationSettings(locationSettingsRequest)
        return locationRequest
    }

    /**
     * stops all tasks
     */
    override fun onDestroy() {
        // A cancelled Job cannot start new children, so these scopes are unusable after onDestroy.
        validFormsTask.cancel()
        downloadAllTask.cancel()
        super.onDestroy()
    }

    interface FormClickHandler {
        fun onFormClick(formDef: FormDef, location: Location?)
    }

    companion object {
        private const val FASTEST_INTERVAL = 5000L //ms
        private const val UPDATE_INTERVAL = 30000L //ms
        /**
         * 2.toLong() makes the product Long: 1000 * 60 * 2 = 120000 ms.
         */
        private const val TWO_MINUTES = 1000 * 60 * 2.toLong()
        /**
         * 1000 * 60 * 5 = 300000 ms.
         */
        private const val FIVE_MINUTES = 1000 * 60 * 5.toLong()
        private const val REQUEST_FINE_LOCATION = 0
        private const val TITLE = "title"

        fun newInstance(pageTitle: String): ExistingSurveyFragment {
            val args = Bundle()
            args.putString(TITLE, pageTitle)
            val fragment = ExistingSurveyFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
