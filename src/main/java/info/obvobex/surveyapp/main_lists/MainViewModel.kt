/*
 * Holds the state for opening a form and saving its response. launchForm clears the selected POI.
 * With a location, it queries the POIs that contain that location on the IO dispatcher and
 * publishes a FillFormState with their server ids; without one, it publishes immediately with
 * nulls. setSelectedPoiId belongs after launchForm and before storeFormResponse, because
 * launchForm resets the value and storeFormResponse writes it into the stored row. A successful
 * insert emits a one-shot Event through formResponseInserted.
 */
package info.obvobex.surveyapp.main_lists

import android.location.Location

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import info.obvobex.formslib.models.FormDef
import info.obvobex.surveyapp.db.FormResponseDao
import info.obvobex.surveyapp.db.FormResponseEntity
import info.obvobex.surveyapp.db.PoiDao
import info.obvobex.surveyapp.utils.Event

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(
    private val client: String?,
    private val user: String?,
    private val poiDao: PoiDao,
    private val formResponseDao: FormResponseDao
) : ViewModel() {
    /**
     * Starts as null, so observers see no form to open until launchForm runs.
     */
    private val _fillFormState =  MutableLiveData<FillFormState?>(null)
    val fillFormState: LiveData<FillFormState?> get() = _fillFormState

    private val formResponseInsertEvent = MutableLiveData<Event<Boolean>>()
    val formResponseInserted: LiveData<Event<Boolean>> get() = formResponseInsertEvent

    private var selectedPoiId: Long? = null

    fun setSelectedPoiId(poiId: Long?) {
        selectedPoiId = poiId
    }
    
    fun launchForm(form: FormDef, location: Location?) {
        selectedPoiId = null
        location?.let { nonNullLocation ->
            viewModelScope.launch {
                // Server ids of the POIs whose bounds contain the location
                val insideOf = withContext(Dispatchers.IO) {
                    // POIs without a server id are dropped, so the list can be shorter than the
                    // query result or empty.
                    poiDao.getPoisWhichBoundsContainLocation(nonNullLocation.latitude, nonNullLocation.longitude).mapNotNull { it.serverId }
                }
                _fillFormState.value = FillFormState(form, location, insideOf)
            }
        } ?: run {
            _fillFormState.value =
                FillFormState(form, null, null)
        }
    }

    fun storeFormResponse(formStr: String?, id: Long, name: String?, timestamp: Long) {
        // A missing name or form string skips storage without emitting any event.
        if (name != null && formStr != null) {
            viewModelScope.launch {
                val insertResult = withContext(Dispatchers.IO) {
                    formResponseDao.insert(
                        FormResponseEntity(
                            0,
                            id,
                            name,
                            client ?: "",
                            user ?: "",
                            timestamp,
                            null,
                            formStr,
                            selectedPoiId
                        )
                    )
                }

                // Only a positive insert result emits the event; zero or a negative result leaves
                // observers untouched.
                if (insertResult > 0L) {
                    formResponseInsertEvent.value = Event(true)
                }
            }
        }
    }
}
