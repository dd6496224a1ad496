/*
 * Runs the app's screens end to end under Robolectric against a SurveyServer started on a local
 * port: splash, sign-in, downloads, the main form list, the POI chooser, settings and server
 * links. Before each test, singletons held in static instance fields are cleared by reflection,
 * and the server preference is pointed at the local port, so each test opens fresh databases.
 * Activities are never started for real. Each test waits for the Intent the app asks Android to
 * start, using nextScreen, and then builds that activity itself with open. idleUntil pumps the
 * main looper in 20 ms steps while background threads finish, and fails after 20 seconds.
 */
package info.obvobex.surveyapp

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.app.IntentService
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View.MeasureSpec
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.compose.ui.platform.ComposeView
import com.google.android.material.tabs.TabLayout
import info.obvobex.formslib.models.FormDef
import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.db.AppDb
import info.obvobex.surveyapp.db.DB
import info.obvobex.surveyapp.di.AppViewModelFactory
import info.obvobex.surveyapp.fragments.FormListRecyclerViewAdapter
import info.obvobex.surveyapp.main_lists.MainActivity
import info.obvobex.surveyapp.services.FormsUploadService
import io.branch.referral.Branch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import surveyserver.SurveyServer
import java.io.File
import java.time.Duration

/** The screens as a user goes through them, against the survey server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private lateinit var app: SurveyApp
    /**
     * The port returned by SurveyServer.start, which the expected server texts include.
     */
    private var port = 0

    @Before
    fun pointAtServer() {
        // Clearing each class's static instance keeps a database, view model factory or Branch
        // object from an earlier test from being reused. Every listed class must declare a field
        // named instance, or getDeclaredField throws.
        for (cls in listOf(AppDb::class.java, DB::class.java, AppViewModelFactory::class.java, Branch::class.java)) {
            cls.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        app = RuntimeEnvironment.getApplication() as SurveyApp
        // Branch's instance was just cleared, so it is obtained again here for this test's
        // application.
        Branch.getAutoInstance(app)
        port = SurveyServer.start(0)
        app.server = "localhost:$port"
        // resetApi follows the change of server, in the same order used by signedInApp.
        app.resetApi()
    }

    /** Runs the main thread until [done] holds, while the app's background work goes on. */
    private fun idleUntil(done: () -> Boolean) {
        // The deadline is wall-clock time, 20 seconds from the call, and it is checked before each
        // round.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Frames (Compose) come as the clock moves on
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // idleFor only moves the looper's clock, so the real sleep gives background threads
            // time to progress.
            Thread.sleep(10)
        }
    }

    /** Waits for the app to start its next screen and returns the Intent. */
    private fun nextScreen(): Intent {
        var next: Intent? = null
        // nextStartedActivity takes the Intent off the queue as it is read, so it is saved inside
        // the condition; reading it again would give the next one or null.
        idleUntil { shadowOf(app).nextStartedActivity.also { next = it } != null }
        return next!!
    }

    /**
     * setClass overwrites the Intent's component with T, so the class the app named is not checked
     * here; callers assert the component where it matters.
     */
    private inline fun <reified T : Activity> open(intent: Intent): T =
        Robolectric.buildActivity(T::class.java, intent.setClass(app, T::class.java)).setup().get()

    /**
     * A null link gives an Intent with no data.
     */
    private fun splash(link: String? = null) = open<SplashActivity>(Intent().setData(link?.let { Uri.parse(it) }))

    /** A signed-in user starting the app with [lat], [lng] as location: Splash, Downloads, Main. */
    private fun mainAt(lat: Double, lng: Double): MainActivity {
        // Credentials are stored beforehand, so the splash leads to downloads rather than login,
        // as the two nextScreen calls below expect.
        app.client = "demo"; app.user = "field1"; app.password = "fieldpass1"
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        splash()
        open<DownloadsActivity>(nextScreen())
        val main = open<MainActivity>(nextScreen())
        // The fix has 5 m accuracy and the current time.
        val here = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
        }
        // The form list listens for locations once its tab is resumed
        idleUntil { shadowOf(lm).simulateLocation(here); (forms(main)?.adapter?.itemCount ?: 0) > 0 }
        return main
    }

    private fun forms(main: Activity): RecyclerView? = main.findViewById(R.id.recyclerView)

    /** Title and enabled state of each row of the form list. */
    private fun rows(main: Activity): Map<String, Boolean> {
        val list = forms(main)!!
        // A 4000 px tall layout gives every row a view holder. findViewHolderForAdapterPosition
        // returns null for rows that are not laid out, and the cast below would then fail.
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return (0 until list.adapter!!.itemCount).associate {
            val holder = list.findViewHolderForAdapterPosition(it) as FormListRecyclerViewAdapter.BaseViewHolder
            // A row counts as enabled only when its holder is the ViewHolder subclass. Rows with
            // the same title fall into one map entry, and the last one wins.
            holder.txtName.text.toString() to (holder is FormListRecyclerViewAdapter.ViewHolder)
        }
    }

    private fun tapForm(main: Activity, title: String) {
        // single throws unless exactly one row has the title, and every row's holder must exist,
        // or the !! throws.
        val list = forms(main)!!
        (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .single { it.findViewById<TextView>(R.id.txtFormName)!!.text == title }.performClick()
    }

    /**
     * The opened form arrives as a Parcelable FormDef under extra_form; its id tells which form
     * was opened.
     */
    private fun formOf(intent: Intent) = intent.getParcelableExtra<FormDef>("extra_form")!!

    @Test
    fun firstStartSignsInThroughDownloadsToTheMainScreen() {
        // No credentials are stored, so the splash leads to login.
        splash()
        val login = open<LoginActivity>(nextScreen().also { assertEquals(LoginActivity::class.java.name, it.component!!.className) })
        val client = login.findViewById<EditText>(R.id.edtClient)!!
        val user = login.findViewById<EditText>(R.id.edtUser)!!
        val password = login.findViewById<EditText>(R.id.edtPassword)!!
        val signIn = login.findViewById<Button>(R.id.btnLogin)!!
        assertEquals("Startrack (localhost:$port)", login.findViewById<TextView>(R.id.txtServer)!!.text.toString())

        user.setText("field1"); password.setText("fieldpass1")
        signIn.performClick()
        // An empty client is rejected on the form itself and shown as the field's error.
        assertEquals(app.getString(R.string.error_field_required), client.error)

        client.setText("demo"); password.setText("wrong")
        signIn.performClick()
        // A wrong password is refused: the button comes back enabled, no screen starts and no
        // client is stored.
        idleUntil { signIn.isEnabled }
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(app.client)

        password.setText("fieldpass1")
        signIn.performClick()
        val downloads = nextScreen()
        assertEquals(DownloadsActivity::class.java.name, downloads.component!!.className)
        open<DownloadsActivity>(downloads)
        assertEquals(MainActivity::class.java.name, nextScreen().component!!.className)
        // The downloads store the 5 POIs the server holds for this account.
        assertEquals(5, runBlocking(Dispatchers.IO) { AppDb.getInstance(app).poiDao().count() })
        assertTrue(app.hasValidCredentials())
    }

    @Test
    fun theDownloadScreenLeftWhileDownloadingOpensNoOtherScreen() {
        app.client = "demo"; app.user = "field1"; app.password = "fieldpass1"
        val downloads = Robolectric.buildActivity(DownloadsActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle() // the download starts
        // The activity is destroyed while the download runs; this must not stop the download or
        // let it start MainActivity later.
        downloads.pause().stop().destroy()
        // The download runs to its end on its own thread
        idleUntil { runBlocking(Dispatchers.IO) { AppDb.getInstance(app).poiDao().count() } == 5 }
        // The extra half second gives a late callback time to post to the main looper before the
        // final idle.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun insideOnePoiItsFormsAreEnabledAndOneOpensAtOnce() {
        val main = mainAt(14.6420, -90.5130) // Store Zone 1, in the group "Stores"
        // Forms tied to the POI under the fix are enabled; the form not tied to it is listed but
        // disabled.
        assertEquals(mapOf("Proof of delivery" to true, "Vehicle check" to true, "Site inspection" to false), rows(main))

        tapForm(main, "Vehicle check")
        // With one POI under the fix, a tap opens the form at once; 103 is the id of Vehicle
        // check.
        assertEquals(103L, formOf(nextScreen()).id)
    }

    @Test
    fun insideTwoPoisTheChosenPoiOpensTheForm() {
        // Two POIs cover this point, so a tap has to ask which one.
        val main = mainAt(14.6356, -90.5069) // Central Warehouse and its Parking Lot
        assertEquals(mapOf("Site inspection" to true, "Vehicle check" to true, "Proof of delivery" to false), rows(main))

        tapForm(main, "Site inspection")
        var dialog: DialogFragment? = null
        // After the tap, the POI chooser appears as a DialogFragment under the tag
        // select_poi_fragment.
        idleUntil { (main.supportFragmentManager.findFragmentByTag("select_poi_fragment") as DialogFragment?).also { dialog = it } != null }
        // The ComposeView's first child is the Compose root, whose semantics tree is searched for
        // the POI names.
        val root = (dialog!!.requireView() as ComposeView).getChildAt(0) as ViewRootForTest
        // Matches a node that carries the name as text and has a click action; singleOrNull gives
        // null while none match or several do.
        fun poi(name: String) = root.semanticsOwner.getAllSemanticsNodes(true).singleOrNull {
            it.config.getOrNull(SemanticsProperties.Text)?.any { text -> text.text == name } == true &&
                it.config.contains(SemanticsActions.OnClick)
        }
        // Nothing draws here on its own; Compose lays out its content when drawn
        val canvas = Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888))
        // The view is drawn on each round until the second POI has a node.
        idleUntil { root.view.draw(canvas); poi("Parking Lot") != null }
        // Invoking the semantics click action runs the same handler that a tap would run.
        poi("Central Warehouse")!!.config[SemanticsActions.OnClick].action!!.invoke()

        // 101 is the id of Site inspection, opened for the chosen POI; the chooser must then
        // close.
        assertEquals(101L, formOf(nextScreen()).id)
        idleUntil { main.supportFragmentManager.findFragmentByTag("select_poi_fragment") == null }
    }

    @Test
    fun aSubmittedAnswerIsCountedInTheHistoryTabAndSent() {
        val main = mainAt(14.6420, -90.5130)
        tapForm(main, "Vehicle check")
        val form = nextScreen()
        // Counting the files already received makes the new upload file number sentBefore + 1.
        val sentBefore = SurveyServer.receivedDir().resolve("responses").toFile().list()!!.size

        // The form screen's result is delivered by hand: the answers JSON, form id 103, its name
        // and a timestamp.
        shadowOf(main).receiveResult(form, Activity.RESULT_OK, Intent()
            .putExtra("extra_responses", """{"responseStack":[{"id":1,"type":"picker","response":"no","responseDisplay":"No"}]}""")
            .putExtra("id", 103L).putExtra("name", "Vehicle check").putExtra("timestamp", 1700000000000L))
        // The one stored answer is listed, so the History tab reads History(1).
        idleUntil { runBlocking(Dispatchers.IO) { AppDb.getInstance(app).formResponseDao().count() } == 1 }
        shadowOf(Looper.getMainLooper()).idle()
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)!!
        tabs.getTabAt(1)!!.select()
        idleUntil { tabs.getTabAt(1)!!.text == "History(1)" }

        // The app asked Android to start the upload service; here it runs as Android would run it
        assertTrue(shadowOf(app).allStartedServices.any { it.component?.className == FormsUploadService::class.java.name })
        // Android's start is replaced by building the service and sending one start command.
        // IntentService does its work on its own looper, which is reached by reflection on
        // mServiceLooper and idled.
        val upload = Robolectric.buildService(FormsUploadService::class.java).create().startCommand(0, 1).get()
        shadowOf(IntentService::class.java.getDeclaredField("mServiceLooper").apply { isAccessible = true }.get(upload) as Looper).idle()
        // Once sent, the answer leaves the pending list, so the tab reads History(0).
        idleUntil { tabs.getTabAt(1)!!.text == "History(0)" }
        val sent = File(SurveyServer.receivedDir().toFile(), "responses/${sentBefore + 1}.json").readText()
        // The sent file names POI 3 as a quoted string and carries the user name.
        assertTrue(sent, sent.contains("\"poi_id\":\"3\"") && sent.contains("\"username\":\"field1\""))
    }

    @Test
    fun theOlderMainScreenOpensWithItsTwoTabs() {
        app.client = "demo"; app.user = "field1"; app.password = "fieldpass1"
        // The fully qualified name picks the MainActivity in this package, not the imported one
        // from main_lists.
        val older = open<info.obvobex.surveyapp.MainActivity>(Intent())
        val tabs = older.findViewById<TabLayout>(R.id.tabLayout)!!
        assertEquals(listOf("Surveys", "History"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertFalse(older.isFinishing)
    }

    @Test
    fun settingsShowsServerAndVersionAndLogsOutToLogin() {
        val main = mainAt(14.6420, -90.5130)
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val settings = open<SettingsActivity>(nextScreen())
        assertEquals("Startrack (localhost:$port) \u2022 Ver. 3.6.6", settings.findViewById<TextView>(R.id.txtServerAndVersion)!!.text.toString())

        settings.findViewById<Button>(R.id.btnLogOut)!!.performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val login = nextScreen()
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TASK clears the task, so Back cannot return to the signed-in
        // screens.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertFalse(app.hasValidCredentials())
    }

    @Test
    fun aServerLinkChangesTheServerAfterYesAndSignsOut() {
        app.client = "demo"; app.user = "field1"; app.password = "fieldpass1"
        // A link with d and name parameters asks before switching server; until it is answered,
        // the server stays unchanged.
        splash("surveyapp://open?d=surveys.example.org&name=Example")
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("localhost:$port", app.server)

        // Yes stores d as the server and name as the server name, drops the credentials and goes
        // to login.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("surveys.example.org", app.server)
        assertEquals("Example", app.getServerName())
        assertFalse(app.hasValidCredentials())
        assertEquals(LoginActivity::class.java.name, nextScreen().component!!.className)
    }

    @Test
    fun aServerLinkAnsweredNoKeepsTheServer() {
        app.client = "demo"; app.user = "field1"; app.password = "fieldpass1"
        splash("surveyapp://open?d=surveys.example.org&name=Example")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // No keeps the server and the credentials, so the splash carries on to downloads.
        assertEquals("localhost:$port", app.server)
        assertTrue(app.hasValidCredentials())
        assertEquals(DownloadsActivity::class.java.name, nextScreen().component!!.className)
    }
}
