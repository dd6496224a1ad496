/*
 * Checks, under Robolectric, that MapTypeBottomSheetDialog highlights the map type it was created
 * with and reports each tapped type back to the activity hosting it. The nested MapActivity
 * implements the dialog's listener and records every call. The test shows the sheet on that
 * activity and runs the main looper until the dialog exists. It then taps two buttons and reads
 * the recorded list.
 */
package info.obvobex.lib.pois.newpoi

import android.app.Dialog
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import info.obvobex.lib.pois.R
import info.obvobex.mapskit.factory.Maps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapTypeBottomSheetDialogTest {

    class MapActivity : AppCompatActivity(), MapTypeBottomSheetDialog.MapTypeListener {
        /**
         * Calls are kept in arrival order, so index 0 is the first tap; each Pair holds the dialog
         * passed along with the type.
         */
        val selected = mutableListOf<Pair<Dialog?, Maps.Type>>()
        override fun onMapTypeSelected(dialog: Dialog?, mapType: Maps.Type) {
            selected += dialog to mapType
        }
    }

    @Test
    fun reportsTheMapTypeTappedToTheHostingActivity() {
        val activity = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        val sheet = MapTypeBottomSheetDialog.newInstance(Maps.Type.SATELLITE)
        sheet.show(activity.supportFragmentManager, "map_type")
        // show only commits a fragment transaction; idling the main looper runs it, so
        // requireDialog below finds a dialog instead of throwing.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = sheet.requireDialog()

        // the type already chosen is the one highlighted
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.map_type_satellite_border)!!.visibility)
        assertEquals(View.INVISIBLE, dialog.findViewById<View>(R.id.map_type_streets_border)!!.visibility)

        dialog.findViewById<View>(R.id.map_type_streets_button)!!.performClick()
        dialog.findViewById<View>(R.id.map_type_satellite_button)!!.performClick()

        // The streets button reports Maps.Type.NORMAL, and tapping the type that is already
        // highlighted is still reported, so both taps are listed.
        assertEquals(listOf(Maps.Type.NORMAL, Maps.Type.SATELLITE), activity.selected.map { it.second })
        // The listener receives the same dialog instance that is shown, not null.
        assertSame(dialog, activity.selected[0].first)
    }
}
