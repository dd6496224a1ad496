/*
 * Checks how ExistingSurveyFragment takes location fixes: a fresh fix becomes its mLastLocation,
 * and a less accurate fix shortly after the first does not replace it. Setup signs in against the
 * local SurveyServer, grants fine location and commits the fragment into a plain activity. Each
 * fix goes through Robolectric's LocationManager shadow, and the main looper is idled so the
 * delivery runs before the asserts. The server is stopped after each test.
 */
package info.obvobex.surveyapp.fragments

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.data.signedInApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import surveyserver.SurveyServer

@RunWith(RobolectricTestRunner::class)
class ExistingSurveyLocationTest {
    private val app get() = RuntimeEnvironment.getApplication() as SurveyApp
    private lateinit var fragment: ExistingSurveyFragment

    @Before
    fun showFormList() {
        // Signed in on the stand-in server, with the location permission granted.
        signedInApp()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        fragment = ExistingSurveyFragment.newInstance("Forms")
        // commitNow attaches the fragment at once, so it is resumed before any fix is simulated.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }

    @After
    fun stopServer() = SurveyServer.stop()

    private fun gpsFix(accuracy: Float, time: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 14.6349
        longitude = -90.5069
        this.accuracy = accuracy
        // Every fix has the same coordinates, so only accuracy and time tell fixes apart.
        this.time = time
    }

    private fun simulate(fix: Location) {
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun gpsFixReachesTheFormList() {
        val fix = gpsFix(5f, System.currentTimeMillis())
        simulate(fix)
        // The stored fix must match the fix's time and, with a delta of 0.0, its latitude exactly.
        assertEquals(fix.time, fragment.mLastLocation!!.time)
        assertEquals(fix.latitude, fragment.mLastLocation!!.latitude, 0.0)
    }

    @Test
    fun lessAccurateFixSoonAfterIsIgnored() {
        val first = gpsFix(5f, System.currentTimeMillis())
        simulate(first)
        // A fix with 50 m accuracy, ten seconds after one with 5 m, leaves the first fix in place.
        simulate(gpsFix(50f, first.time + 10_000))
        assertEquals(first.time, fragment.mLastLocation!!.time)
    }
}
