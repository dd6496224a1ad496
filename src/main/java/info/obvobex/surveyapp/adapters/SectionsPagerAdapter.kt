/*
 * Supplies a two-page ViewPager2 with fragments: position 0 gets the existing-surveys fragment and
 * position 1 the completed-surveys fragment. Each fragment is created with the title that
 * getPageTitle returns for its position.
 */
package info.obvobex.surveyapp.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import info.obvobex.surveyapp.R
import info.obvobex.surveyapp.fragments.CompletedSurveysFragment
import info.obvobex.surveyapp.fragments.ExistingSurveyFragment
import info.obvobex.surveyapp.fragments.PlaceholderFragment

/**
 * A pager with existing surveys and completed surveys tabs.
 */
class SectionsPagerAdapter(private val fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
    companion object {

        private const val FRAGMENT_COUNT = 2
    }

    /**
     * Any position other than 0 gets the history title, so position 1 and every later position
     * share the same title.
     */
    fun getPageTitle(position: Int) =
        if (position == 0) fragmentActivity.getString(R.string.existing)
        else fragmentActivity.getString(R.string.history)

    override fun createFragment(position: Int): Fragment {
        val pageTitle = getPageTitle(position)
        return when (position) {
            0 -> ExistingSurveyFragment.newInstance(pageTitle)
            1 -> CompletedSurveysFragment.newInstance(pageTitle)
            else -> PlaceholderFragment.newInstance(position + 1)
        }
    }

    override fun getItemCount() = FRAGMENT_COUNT
}
