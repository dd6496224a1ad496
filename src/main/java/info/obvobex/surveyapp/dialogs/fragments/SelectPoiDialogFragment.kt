package info.obvobex.surveyapp.dialogs.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import info.obvobex.surveyapp.R
import info.obvobex.surveyapp.db.Poi
import info.obvobex.surveyapp.di.getViewModel
import info.obvobex.surveyapp.ui.theme.SupervisorTheme

class SelectPoiDialogFragment : DialogFragment() {

    interface PoiClickedListener {
        fun onPoiClicked(poi: Poi)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set here, before the dialog is created.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.window?.run {
            attributes?.windowAnimations = R.style.FullScreenDialogStyle
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // The host activity is the listener. If it does not implement the interface, showing on
        // map only dismisses.
        val poiClickedListener = requireActivity() as? PoiClickedListener
        // Missing arguments or a null list become an empty list, so loading still runs with no
        // ids.
        val poiIds = arguments?.getIntegerArrayList(EXTRA_POI_IDS).orEmpty()

        return ComposeView(requireContext()).apply {
            setContent {
                SupervisorTheme {
                    // The view model is scoped to this fragment, so its state outlives
                    // recomposition.
                    val viewModel: SelectPoiViewModel = this@SelectPoiDialogFragment.getViewModel()
                    val state = viewModel.state.value
                    PoiListScreen(
                        status = state.status,
                        pois = state.pois,
                        poiGroups = state.poiGroups,
                        onBackPressed = { dismiss() },
                        onPoiClicked = { poi -> dismiss(); poiClickedListener?.onPoiClicked(poi) },
                    )
                    // This reruns on every status change. Loading is requested only while status
                    // is NONE, so loaded state is not fetched again.
                    LaunchedEffect(state.status) {
                        Log.d("LaunchedEffect", "status ${state.status}")
                        if (state.status == Status.NONE) {
                            viewModel.loadPoisByIds(poiIds.map { it.toLong() })
                        }
                    }
                }
            }
        }
    }

    companion object {
        private const val EXTRA_POI_IDS = "extra_poi_ids"

        fun show(
            manager: FragmentManager,
            poiIds: List<Int>? = null
        ) = SelectPoiDialogFragment().apply {
            arguments = Bundle().apply {
                // A null list is stored as null and read back as empty.
                putIntegerArrayList(EXTRA_POI_IDS, poiIds?.let { ArrayList(it) })
            }
        }.apply {
            show(manager, "select_poi_fragment")
        }
    }
}
