/*
 * Builds the app's view models from one shared database. A single factory instance is created
 * under a lock on first request and reused after that. The factory opens the database and takes
 * its DAOs once when it is constructed, then passes them into each view model it creates. Any
 * class it does not recognise is rejected with an IllegalArgumentException.
 */
package info.obvobex.surveyapp.di

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.db.AppDb
import info.obvobex.surveyapp.db.FormResponseDao
import info.obvobex.surveyapp.db.PoiDao
import info.obvobex.surveyapp.db.PoiGroupDao
import info.obvobex.surveyapp.dialogs.fragments.SelectPoiViewModel
import info.obvobex.surveyapp.main_lists.MainViewModel

/**
 * Very simple manual dependency injection
 */
class AppViewModelFactory private constructor(context: Context) : ViewModelProvider.Factory {
    private val app: SurveyApp
    private val db: AppDb
    private val poiDao : PoiDao
    private val poiGroupDao : PoiGroupDao
    private val formResponseDao: FormResponseDao

    init {
        // The cast throws ClassCastException if the application object is not a SurveyApp.
        app = (context.applicationContext as SurveyApp)
        db = AppDb.getInstance(context)
            // These DAOs are fetched once and shared by every view model this factory returns.
            poiDao = db.poiDao()
            poiGroupDao = db.poiGroupDao()
            formResponseDao = db.formResponseDao()
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when {
        // A match means the requested class is MainViewModel or one of its supertypes, so asking
        // for ViewModel itself also gets a MainViewModel.
        modelClass.isAssignableFrom(MainViewModel::class.java) -> {
            // Null client or user becomes an empty string. Both are read for each new view model,
            // so a later sign-in with another account is seen.
            MainViewModel(app.client ?: "", app.user ?: "", poiDao, formResponseDao)
        }
        modelClass.isAssignableFrom(SelectPoiViewModel::class.java) -> {
            SelectPoiViewModel(poiDao, poiGroupDao)
        }
        else -> throw IllegalArgumentException("Unknown view model $modelClass")
    } as T

    companion object {

        private var instance: AppViewModelFactory? = null
        private val lock = Any()

        /**
         * Only the first caller's context is used to build the instance; contexts passed on later
         * calls are ignored.
         */
        fun getInstance(context: Context): AppViewModelFactory {
            synchronized(lock) {
                var tmp = instance

                if (tmp == null) {
                    tmp = AppViewModelFactory(context)
                    instance = tmp
                }

                return tmp
            }
        }
    }
}
