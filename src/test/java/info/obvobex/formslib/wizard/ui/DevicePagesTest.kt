/*
 * Tests pages that hand work to other activities or devices: the signature pad, the camera, QR and
 * ID scanners, the contact picker and the vehicle-side damage screen. device() registers the fake
 * media store and Picasso's provider and grants camera and storage permissions before each test.
 * Most pages start an activity for a result. reply answers the most recently started one with the
 * given data and returns its intent, so the test can check what was asked for as well as the value
 * and display that were stored.
 */
package info.obvobex.formslib.wizard.ui

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.google.gson.Gson
import com.squareup.picasso.PicassoProvider
import info.obvobex.formslib.R
import info.obvobex.formslib.signatureView.SignatureView
import info.obvobex.formslib.ui.ScanIdBuilder
import info.obvobex.formslib.ui.VehicleSideThumbnailView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class DevicePagesTest : PagesTestBase() {

    @Before
    fun device() {
        // Media-store inserts land in FakeMediaProvider, which writes each image to a cache file.
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        // Picasso takes its context from this provider, so pages that load images through it need
        // it registered.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /** Answers the activity the page started last, as that activity would. */
    private fun reply(data: Intent?, resultCode: Int = Activity.RESULT_OK): Intent {
        // Takes the pending started activity off the queue, so each reply answers a different
        // launch.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(started, resultCode, data)
        // Runs the page's result handling before the test reads the stored answer.
        idle()
        return started
    }

    @Test
    fun signatureStrokesAreSavedToAnImage() {
        open(question(1, "signature"))
        val pad = page<SignatureFragment>().view<SignatureView>(R.id.signatureView)
        // One stroke made of down, move and up events.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 80f, 40f, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 120f, 20f, 0))
        idle(500)
        // The image is written in the background, so the test polls until the value appears.
        waitFor { value(1) != null }
        val path = display(1)!!
        assertTrue(File(path).length() > 0)
        // The uri ends in 1 because FakeMediaProvider's first insert gets id 1. The value is a
        // JSON list of uri and path, while the display is the bare path.
        assertEquals("[{\"uri\":\"content://media/external/images/media/1\",\"path\":\"$path\"}]", value(1))

        // Another stroke, and the screen closed within half a second: nothing is saved from it
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, 30f, 30f, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 29, MotionEvent.ACTION_UP, 90f, 60f, 0))
        // The screen is destroyed within the half second; the file saved earlier must still be
        // there afterwards.
        controller.pause().stop().destroy()
        idle(500)
        assertTrue(File(path).exists())
    }

    @Test
    fun takePictureStoresThePhotoTheCameraReturns() {
        open(question(1, "takepicture", required = true))
        page<TakePictureFragment>().view<Button>(R.id.btnCamera).performClick()
        // Empty result data: the camera writes to the EXTRA_OUTPUT uri that the page supplied.
        val camera = reply(Intent())
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT).toString()
        // The value parses as a map from index to photo, and the display parses as a list. Both
        // point at that output uri.
        val photo = PhotoInfo.parseMap(Gson(), value(1)!!).getValue(0)
        assertEquals(output to false, photo.uri to photo.fromGallery)
        assertEquals(listOf(output), PhotoInfo.parseList(Gson(), display(1)!!).map { it.uri })
        // The required page lets the user go on once a photo is stored.
        assertTrue(nextEnabled())
    }

    @Test
    fun qrAndIdScansDeliverTheirResults() {
        // The two ID subtypes arrive differently. gt_id comes from the ScanIdBuilder scanner as
        // "scanned_id" text, and cr_id comes as a PDF_417 barcode result.
        open(question(1, "qr"), question(2, "id_scan", subtype = "gt_id"), question(3, "id_scan", subtype = "cr_id"))
        page<QRScanFragment>().view<Button>(R.id.scanButton).performClick()
        // A QR answer is the raw SCAN_RESULT text.
        reply(Intent().putExtra("SCAN_RESULT", "ABC-123").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"))
        assertEquals("ABC-123", value(1))
        next()
        page<IdScanFragment>().view<Button>(R.id.scanButton).performClick()
        val mrz = "IDGTM1234567890<<<<<<<<<<<<<<<\n8001014M3001012GTM<<<<<<<<<<<8\nPEREZ<LOPEZ<<JUAN<CARLOS<<<<<<"
        val scanner = reply(Intent().putExtra("scanned_id", mrz))
        assertEquals(ScanIdBuilder.ACTION_SCAN_ID, scanner.action)
        // The display is the document number, and the value is JSON of the parsed fields, with the
        // given names spaced out from the "<" fillers.
        assertEquals("123456789", display(2))
        assertTrue(value(2)!!.contains("\"given_names\":\"JUAN CARLOS\""))
        next()
        page<IdScanFragment>().view<Button>(R.id.scanButton).performClick()
        // Nine digits, then a name field padded to 26 characters. Only the nine-digit number is
        // displayed and shown on the page.
        reply(Intent().putExtra("SCAN_RESULT", "109870654" + "MORA".padEnd(26)).putExtra("SCAN_RESULT_FORMAT", "PDF_417"))
        assertEquals("109870654", display(3))
        assertEquals("109870654", page<IdScanFragment>().view<TextView>(R.id.txtScanValue).text.toString())
    }

    /**
     * Any query returns one row holding a formatted phone number; every other operation changes
     * nothing.
     */
    class FakeContactsProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)).apply { addRow(arrayOf("+1 (555) 123-4567")) }
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun getType(uri: Uri) = null
    }

    @Test
    fun sendToContactTakesAPickedContact() {
        Robolectric.setupContentProvider(FakeContactsProvider::class.java, ContactsContract.AUTHORITY)
        // Gives the phone-pick intent a handler, so the package manager can find an activity for
        // it.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/phone_v2"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "contacts"; name = "Pick" } })
        open(question(1, "send_to_contact"))
        page<SendToContactFragment>().view<ImageButton>(R.id.send_to_contact_add_button).performClick()
        // The add button opens a dialog, and its phone option starts the pick.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.send_to_contact_bottom_sheet_phone_option)!!.performClick()
        // The page looks up the returned data uri, which FakeContactsProvider answers.
        reply(Intent().setData(Uri.parse("content://com.android.contacts/data/7")))
        // The field drops the spaces, brackets and dash: "+1 (555) 123-4567" becomes
        // "+15551234567". The stored value follows only after idle(300).
        assertEquals("+15551234567", page<SendToContactFragment>().view<EditText>(R.id.edtInput).text.toString())
        idle(300)
        assertEquals("+15551234567", value(1))
    }

    @Test
    fun vehicleDamageStoresASidesDamages() {
        open(question(1, "vehicle_damage"))
        page<VehicleDamageFragment>().view<VehicleSideThumbnailView>(R.id.imgBtnVehicleLeft).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // The damage screen is built from the very intent the page started, so it gets the same
        // extras.
        val side = Robolectric.buildActivity(VehicleSideDamageActivity::class.java, started).setup().get()
        val picture = side.findViewById<VehicleSideThumbnailView>(R.id.imgVehicleSide)!!
        // Laid out at 200 × 100, a tap at (50, 25) falls at x = 50/200 = 0.25 and y = 25/100 =
        // 0.25.
        picture.layout(0, 0, 200, 100)
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 25f, 0))
        picture.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, 50f, 25f, 0))
        side.findViewById<Button>(R.id.btnSaveDamages)!!.performClick()
        // Hands the damage screen's result back to the page, as the system would.
        shadowOf(activity).receiveResult(started, shadowOf(side).resultCode, shadowOf(side).resultIntent)
        idle()
        // Damages are kept per side name, as points relative to the picture's size.
        assertEquals("{\"LEFT\":[{\"x\":0.25,\"y\":0.25}]}", value(1))
    }
}
