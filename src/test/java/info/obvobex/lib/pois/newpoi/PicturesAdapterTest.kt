/*
 * Checks that PicturesAdapter shows one row per image string given to setImages. It also checks
 * that tapping a row's remove button passes that row's position to the callback given to the
 * adapter. The adapter sits in a RecyclerView set as an activity's content. The list is measured
 * and laid out by hand at 480 by 800 pixels so that its rows exist as child views before they are
 * counted and tapped.
 */
package info.obvobex.lib.pois.newpoi

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import info.obvobex.lib.pois.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PicturesAdapterTest {

    @Test
    fun listsThePicturesAndReportsTheOneToRemove() {
        // A device creates the manifest's providers at start; Robolectric only when asked
        Robolectric.setupContentProvider(PicassoProvider::class.java, "info.obvobex.surveyapp.com.squareup.picasso")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val removed = mutableListOf<Int>()
        // The callback receives an Int, which is collected into removed.
        val adapter = PicturesAdapter { removed += it }
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
        }
        activity.setContentView(list)

        // The images are set after the adapter is attached; rows appear as children only after the
        // measure and layout that follow.
        adapter.setImages(listOf("file:///sdcard/poi/front.jpg", "file:///sdcard/poi/back.jpg"))
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)

        assertEquals(2, list.childCount)
        list.getChildAt(1).findViewById<View>(R.id.remove_button)!!.performClick()
        // The second row, index 1, was tapped, so the callback got 1.
        assertEquals(listOf(1), removed)
    }
}
