/*
 * Lets a wizard page capture an identity document with the camera and store what it reads as the
 * page's response. Pressing the scan button first makes sure the camera permission is granted; if
 * it is not, the button asks for it and retries once it is granted. It then chooses a scanner from
 * the question's subtype: a PDF417 barcode scan through the ZXing integrator, or ScanIdBuilder.
 * Results come back through onActivityResult, keyed by request code. Each successful parse updates
 * the txtScanValue label and calls setResponse, and the label is refilled from responseDisplay
 * whenever the view is rebuilt.
 */
package info.obvobex.formslib.wizard.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.BarcodeFormat
import com.google.zxing.integration.android.IntentIntegrator

import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.models.ids.CRID
import info.obvobex.formslib.models.ids.DriverLicenseGT
import info.obvobex.formslib.ui.ScanIdBuilder
import info.obvobex.formslib.utils.IdParser
import info.obvobex.formslib.wizard.model.RequestPermissionListener

class IdScanFragment : BaseFragment(),  RequestPermissionListener {
    /**
     * Carried across recreation through the VALUE key of the saved instance bundle.
     */
    private var scanValue: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            scanValue = savedInstanceState.getString(VALUE)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written only when non-null, so a restored bundle without the key leaves scanValue null.
        scanValue?.let{ outState.putString(VALUE, it)}
    }


    override fun getItemViewId(): Int {
        return R.layout.fragment_page_id_scan
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(android.R.id.title).apply {
            text = question.text
            movementMethod = ScrollingMovementMethod()
        }


        // Any subtype other than the four listed, including a null one, gets the GT identity
        // label.
        requireView().findViewById<TextView>(R.id.subtype).apply {
            val resId = when(question.subtype) {
                 "cr_id" -> R.string.id_cr
                 "gt_id" -> R.string.id_gt
                 "sv_id" -> R.string.id_sv
                 "gt_license" -> R.string.driver_license_gt
                 else -> R.string.id_gt
            }
            text = getString(resId)
        }

        // An empty or null stored display shows the "..." placeholder instead of a blank label.
        val responseDisplay = responseDisplay
        if (!TextUtils.isEmpty(responseDisplay)) {
            requireView().findViewById<TextView>(R.id.txtScanValue).apply {
                text = responseDisplay
            }
        } else {
            requireView().findViewById<TextView>(R.id.txtScanValue).apply {
                text = "..."
            }
        }

        requireView().findViewById<Button>(R.id.scanButton).setOnClickListener {
            handleScanCodeClick()
        }
    }

    private fun handleScanCodeClick(){

        // Registered on every click so that the permission result reaches this fragment's
        // onRequestPermission.
        permissionHandler.setRequestPermissionListener(this)

        // Without the camera permission nothing is scanned on this click. Otherwise gt_id and
        // sv_id use ScanIdBuilder, and cr_id, gt_license and every other subtype use the PDF417
        // scanner.
        if (!permissionHandler.hasPermission(Manifest.permission.CAMERA)) {
            permissionHandler.requestPermission(arrayOf(Manifest.permission.CAMERA), REQUEST_CAPTURE_PERMISSIONS)
        } else when(question.subtype) {
            "cr_id" -> {
                capturePDF417Code()
            }
            "gt_id" -> {
               readCodeWithMLKit()
            }
            "sv_id" -> {
                readCodeWithMLKit()
            }
            "gt_license" -> {
                capturePDF417Code()
            }
            else -> capturePDF417Code()
        }
    }

    private fun readCodeWithMLKit() {
        // Reached only for gt_id and sv_id, so any subtype other than gt_id selects SV.
        val type =
            if (question.subtype == "gt_id") ScanIdBuilder.ScanType.GT else ScanIdBuilder.ScanType.SV
        // The scan result comes back to onActivityResult under REQUEST_SCAN_ID.
        ScanIdBuilder
            .forSupportFragment(this)
            .scanType(type)
            .requestCode(REQUEST_SCAN_ID)
            .execute()
    }

    override fun onRequestPermission(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the first grant result is checked, since CAMERA is the only permission requested. A
        // denial or an empty array, as from a cancelled dialog, leaves the screen unchanged.
        if (requestCode == REQUEST_CAPTURE_PERMISSIONS &&  grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            // Runs the click handler again, which re-checks the permission and then dispatches by
            // subtype.
            handleScanCodeClick()
        }
    }

    private fun capturePDF417Code(){
        val intentIntegrator = IntentIntegrator.forSupportFragment(this)
        // The custom request code lets onActivityResult tell this scan apart from the
        // ScanIdBuilder one. The beep is off and rotation is free.
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.PDF_417)
            .setPrompt(getString(R.string.scan_qr_code))
            .setBeepEnabled(false)
            .setOrientationLocked(false)
            .setRequestCode(REQUEST_SCAN_PDF417)
            .initiateScan()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            REQUEST_SCAN_ID -> {
                // A cancelled scan, a missing extra or blank text leaves the current response
                // untouched.
                if (resultCode == Activity.RESULT_OK) {
                    val value = data?.getStringExtra("scanned_id") ?: ""
                    if (!value.isBlank()) {
                        // When IdParser recognises the text, the display and stored values come
                        // from the parsed id. Otherwise the raw text is shown and passed to the
                        // one-argument setResponse.
                        val id = IdParser.parseResult(value)
                        if (id !== null) {
                            requireView().findViewById<TextView>(R.id.txtScanValue).apply {
                                text = id.responseDisplay
                            }
                            setResponse(id.responseDisplay, id.responseValue)
                        } else {
                            requireView().findViewById<TextView>(R.id.txtScanValue).apply {
                                text = value
                            }
                            setResponse(value)
                        }

                    }

                }
            }
            // The request code was already matched by this branch, so the data is parsed as if it
            // carried the integrator's default code.
            REQUEST_SCAN_PDF417 -> {
                // parseActivityResult only accepts the integrator's default request code
                val scanResults = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data)
                Log.d("CRID", "scanResults: ${scanResults}")
                // A null result or empty contents does nothing, while a format other than PDF417
                // shows the error toast.
                if (scanResults != null){
                    if (scanResults.contents !== null && scanResults.contents.length > 0){
                        if (scanResults.formatName == BarcodeFormat.PDF_417.name) {
                            val contents = scanResults.contents
                            // Only cr_id and gt_license are parsed here. Any other subtype that
                            // reached the PDF417 scanner leaves the response unchanged and shows
                            // no message.
                            when(question.subtype) {
                                "cr_id" -> {
                                    // ISO-8859-1 maps each char from 0 to 255 to a single byte, so
                                    // é (U+00E9) becomes the one byte 0xE9 rather than two UTF-8
                                    // bytes.
                                    val crid = CRID.parse(contents.toByteArray(Charsets.ISO_8859_1))
                                    if (crid !== null)  {
                                        requireView().findViewById<TextView>(R.id.txtScanValue).apply {
                                            text = crid.id
                                        }
                                        // The card id becomes the display value, and the parsed
                                        // object's toString becomes the stored value.
                                        setResponse(crid.id, crid.toString())
                                    }else {
                                        Toast.makeText(
                                            requireActivity(),
                                            R.string.error_reading_pdf417_code,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                                "gt_license" -> {
                                    // This parser takes the string directly. On success the
                                    // document number is shown and the object's toString is
                                    // stored.
                                    val runt = DriverLicenseGT.parse(contents)
                                    if (runt !== null) {
                                        requireView().findViewById<TextView>(R.id.txtScanValue).apply {
                                            text = runt.documentNumber
                                        }
                                        setResponse(runt.documentNumber, runt.toString())
                                    } else {
                                        Toast.makeText(
                                            requireActivity(),
                                            R.string.error_reading_pdf417_code,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(
                                requireActivity(),
                                R.string.error_reading_pdf417_code,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The three request codes differ so that the when in onActivityResult can route each
         * result; VALUE is only a bundle key.
         */
        private const val REQUEST_SCAN_PDF417 = 2
        private const val REQUEST_SCAN_ID = 1
        private const val REQUEST_CAPTURE_PERMISSIONS = 3
        private const val VALUE = "id_value"

        /**
         * Builds the page from a key; the overload below builds it from a question definition.
         */
        fun create(key: String): IdScanFragment {
            return IdScanFragment().withKey(key)
        }

        fun create(question: QuestionDef): IdScanFragment {
            return IdScanFragment().forQuestion(question)
        }
    }
}
