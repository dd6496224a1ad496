package info.obvobex.surveyapp.fragments

import android.os.Bundle

import androidx.fragment.app.Fragment

/**
 * An empty page for a pager position past the two tabs.
 */
class PlaceholderFragment : Fragment() {

    companion object {
        private const val ARG_SECTION_NUMBER = "section_number"

        fun newInstance(sectionNumber: Int): Fragment {
            val fragment = PlaceholderFragment()
            val args = Bundle()
            args.putInt(ARG_SECTION_NUMBER, sectionNumber)
            fragment.arguments = args
            return fragment
        }
    }
}
