package info.obvobex.surveyapp.di

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Returns a ViewModel scoped to a FragmentActivity.
 */
inline fun <reified T : ViewModel> getActivityViewModel(activity: FragmentActivity): T = ViewModelProvider(activity,
    AppViewModelFactory.getInstance(activity)).get(T::class.java)

/**
 * Returns a ViewModel scoped to a Fragment.
 */
inline fun <reified T : ViewModel> Fragment.getViewModel(): T = ViewModelProvider(this,
    AppViewModelFactory.getInstance(this.activity
        ?: throw IllegalArgumentException("getViewModel has to be called after fragment is attached to activity")
    )
).get(T::class.java)

/**
 * Returns a ViewModel scoped to an Activity.
 */
inline fun <reified T : ViewModel> FragmentActivity.getViewModel(): T = ViewModelProvider(this,
    AppViewModelFactory.getInstance(this)).get(T::class.java)
