/*
 * Holds Compose state for picking a point of interest. Construction starts a background load of
 * the groups, and loadPoisByIds fetches the points matching the given ids off the main thread,
 * sorts them by name and publishes them with a status. Each load copies the current state, so it
 * keeps the fields the other load set.
 */
package info.obvobex.surveyapp.dialogs.fragments

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.obvobex.surveyapp.db.PoiDao
import info.obvobex.surveyapp.db.PoiGroupDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectPoiViewModel(private val poiDao: PoiDao, private val poiGroupDao: PoiGroupDao) : ViewModel() {

    /**
     * Only this class writes the state; the UI reads it through the read-only state property.
     */
    private val _state: MutableState<SelectPoiState> = mutableStateOf<SelectPoiState>(SelectPoiState())
    val state: State<SelectPoiState> = _state

    init {
        loadPoiGroups()
    }

    private fun loadPoiGroups() {
        viewModelScope.launch {
            val poiGroups = withContext(Dispatchers.IO) {
                poiGroupDao.getPoiGroups()
            }
            _state.value = _state.value.copy(poiGroups = poiGroups)
        }
    }

    fun loadPoisByIds(poiIds: List<Long>) {
        // LOADING is set before the coroutine starts, so observers see it at once.
        _state.value = _state.value.copy(status = Status.LOADING)
        viewModelScope.launch {
            val pois = withContext(Dispatchers.IO) {
                // Sorting also runs on the IO dispatcher, before the result returns to the main
                // thread.
                poiDao.getPoisFromServerIds(poiIds).sortedBy {
                    it.name
                }
            }
            _state.value = _state.value.copy(status = Status.SUCCESS, pois = pois)
        }
    }
}
