/*
 * Shows a full-screen dialog that lists the points of interest whose ids are passed in, and
 * reports the tapped one to the hosting activity. show stores the ids in the arguments bundle.
 * onCreateView reads them back, widens them to Long and asks the view model to load them while its
 * status is NONE. The view model's state feeds PoiListScreen, which shows a spinner while LOADING
 * and otherwise one PoiItem row per poi. Each row is tinted by the group whose serverId matches
 * the poi's serverGroupId, and tapping a row dismisses the dialog before calling the listener.
 */
package info.obvobex.surveyapp.dialogs.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import info.obvobex.lib.pois.ui.parseColor
import info.obvobex.surveyapp.R
import info.obvobex.surveyapp.db.Poi
import info.obvobex.surveyapp.db.PoiGroup
import info.obvobex.surveyapp.di.getViewModel
import info.obvobex.surveyapp.ui.theme.SupervisorTheme

class SelectPoiDialogFragment : DialogFragment() {

    /**
     * Implemented by the hosting activity to receive the chosen poi; if the activity does not
     * implement it, a tap only dismisses the dialog.
     */
    interface PoiClickedListener {
        fun onPoiClicked(poi: Poi)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set here, before the dialog is built, because setStyle has no effect
        // once the Dialog already exists.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The window can be null, so the block is skipped then; the match-parent layout makes the
        // dialog cover the whole screen.
        dialog?.window?.run {
            attributes?.windowAnimations = R.style.FullScreenDialogStyle
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // The as? cast yields null when the activity does not implement PoiClickedListener, and
        // every later call goes through ?. for that case.
        val poiClickedListener = requireActivity() as? PoiClickedListener
        // Both missing arguments and a null list stored by show become an empty list, so the load
        // is then asked for no ids.
        val poiIds = arguments?.getIntegerArrayList(EXTRA_POI_IDS).orEmpty()

        return ComposeView(requireContext()).apply {
            setContent {
                SupervisorTheme {
                    val viewModel: SelectPoiViewModel = this@SelectPoiDialogFragment.getViewModel()
                    // The current state snapshot is what the screen and the load effect below read
                    // on each composition.
                    val state = viewModel.state.value
                    // dismiss runs before the listener, so the dialog is already closing when the
                    // activity handles the poi.
                    PoiListScreen(
                        status = state.status,
                        pois = state.pois,
                        poiGroups = state.poiGroups,
                        onBackPressed = { dismiss() },
                        onPoiClicked = { poi -> dismiss(); poiClickedListener?.onPoiClicked(poi) },
                    )
                    // The effect relaunches each time status changes, but it only loads from NONE.
                    // For example, NONE starts the load, and a later LOADING relaunches the effect
                    // without calling it again.
                    LaunchedEffect(state.status) {
                        Log.d("LaunchedEffect", "status ${state.status}")
                        if (state.status == Status.NONE) {
                            // The bundle holds Int ids, and the view model takes Long ids, so each
                            // id is widened here.
                            viewModel.loadPoisByIds(poiIds.map { it.toLong() })
                        }
                    }
                }
            }
        }
    }

    companion object {
        private const val EXTRA_POI_IDS = "extra_poi_ids"

        /**
         * The fragment is created, its ids are stored and it is shown at once; the chained apply
         * blocks return the fragment itself to the caller.
         */
        fun show(
            manager: FragmentManager,
            poiIds: List<Int>? = null
        ) = SelectPoiDialogFragment().apply {
            arguments = Bundle().apply {
                // The Bundle API needs an ArrayList, so the list is copied into one; a null list
                // is stored as null and read back as empty.
                putIntegerArrayList(EXTRA_POI_IDS, poiIds?.let { ArrayList(it) })
            }
        }.apply {
            show(manager, "select_poi_fragment")
        }
    }
}

/**
 * Stateless screen that only renders the values it is given and reports back-press and row taps
 * through the callbacks.
 */
@Composable
fun PoiListScreen(
        status: Status,
        pois: List<Poi>,
        poiGroups: List<PoiGroup>,
        onBackPressed: () -> Unit,
        onPoiClicked: (Poi) -> Unit,
) {
    Scaffold(

            topBar = {
                Surface(elevation = 4.dp) {
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        IconButton(onClick = onBackPressed) {
                            Icon(painter = painterResource(id = R.drawable.ic_expand),null)
                        }

                        Text(
                                text = stringResource(id = R.string.select_poi),
                                modifier = Modifier
                                        .align(Alignment.CenterVertically)
                                        .padding(start = 16.dp),
                                color = Color.Black,
                                style = MaterialTheme.typography.h6
                        )

                    }
                }
            },
            content = { paddingValues ->
                Box(modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White)
                        .padding(paddingValues),
                        contentAlignment = Alignment.TopStart
                ) {

                    // Every status other than LOADING shows the list, including NONE before
                    // loading starts, when the list is simply empty.
                    if (status == Status.LOADING) {
                        CircularProgressIndicator(modifier = Modifier.padding(32.dp))
                    } else {
                        LazyColumn {
                            item { Spacer(modifier = Modifier.height(16.dp)) }
                            // The 16dp spacer items before and after keep the first and last rows
                            // off the edges.
                            items(pois) { poi ->
                                val group = poiGroups.firstOrNull { group -> group.serverId == poi.serverGroupId }
                                PoiItem(poi, group) { onPoiClicked(poi) }
                            }
                            item { Spacer(modifier = Modifier.height(16.dp)) }
                        }
                    }
                }
            }
    )
}

@Composable
fun PoiItem(poi: Poi, group: PoiGroup?, onClick: () -> Unit) {
    Row(modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick=onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {

        val painter: Painter = painterResource(id = R.drawable.ic_poi_tack)
        val description = poi.name
        // With no group, group?.color is null, and gray_1 is the fallback resource passed to
        // parseColor.
        val tint = Color(parseColor(group?.color, LocalContext.current, R.color.gray_1))
        Icon(painter = painter, contentDescription = description, modifier = Modifier.align(Alignment.CenterVertically), tint=tint)

        Column(modifier= Modifier
                .padding(start = 24.dp)
                .align(Alignment.CenterVertically),verticalArrangement = Arrangement.Top,horizontalAlignment = Alignment.Start) {
            Text(  text=poi.name,fontSize = 20.sp )
            // The caption line appears only when a matching group was found.
            if(group != null) {
                Text( text = group.name, style = MaterialTheme.typography.caption )
            }
        }

    }
}

@Preview(showBackground = true)
@Composable
fun PoiItemPreview() {
    SupervisorTheme {

    }
}
