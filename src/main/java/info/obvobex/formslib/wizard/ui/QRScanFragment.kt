/*
 * Shows a question title and the current scanned value, and on a button press starts a ZXing
 * camera scan, first asking for camera permission when it is missing. captureQRCode registers this
 * fragment as the permission listener, so a granted request comes back through onRequestPermission
 * and starts the scan again. onDetach clears that registration. The scan result arrives in
 * onActivityResult, which shows the text and stores it through setResponse.
 */
package info.obvobex.formslib.wizard.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.zxing.integration.android.IntentIntegrator
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.FormActivity2.Companion.PERMISSION_REQUEST_CAMERA
import info.obvobex.formslib.wizard.model.RequestPermissionListener

/**
 * Fragment for QR scanning
 */
open class QRScanFragment : BaseFragment(), RequestPermissionListener {

    private var qrValue: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a recreated fragment has saved state. The value is read back under the same key
        // that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            qrValue = savedInstanceState.getString(QR_VALUE)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        qrValue?.let { outState.putString(QR_VALUE, it) }
    }

    override fun getItemViewId() = R.layout.fragment_page_qr

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val titleView = view.findViewById<TextView>(android.R.id.title)
        titleView.text = question.text ?: ""
        titleView.movementMethod = ScrollingMovementMethod()
        val item = responseValue
        // A null or empty stored response shows the placeholder "..." instead of a blank field.
        if (!TextUtils.isEmpty(item)) {
            requireView().findViewById<TextView>(R.id.txtScanValue).text = item
        }else{
            requireView().findViewById<TextView>(R.id.txtScanValue).setText("...")
        }
        requireView().findViewById<Button>(R.id.scanButton).setOnClickListener {
            captureQRCode()
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Removes the listener so that permission results are no longer routed to a fragment that
        // has left its activity.
        permissionHandler.setRequestPermissionListener(null)
    }

    override fun onRequestPermission(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first grant result is checked, which matches the single camera permission
        // requested in captureQRCode. A denial does nothing.
        if (requestCode == PERMISSION_REQUEST_CAMERA && (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            captureQRCode()
        }
    }

    private fun captureQRCode(){
        // Register permission update callback
        permissionHandler.setRequestPermissionListener(this)

        // First check for permission if needed
        if (!permissionHandler.hasPermission(Manifest.permission.CAMERA)) {
            // The request code must match the check in onRequestPermission. The scan is not started
            // here; it restarts from onRequestPermission once the permission is granted.
            permissionHandler.requestPermission(arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CAMERA)
            return
        }

        // Binding the integrator to this fragment sends the scan result to this fragment's
        // onActivityResult rather than to the activity's.
        val integrator = IntentIntegrator.forSupportFragment(this)
        integrator.setPrompt(getString(R.string.scan_qr_code))
            .setBeepEnabled(false)
            .setOrientationLocked(false)
            .initiateScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        // A null result or null contents means there is nothing scanned
        if (result != null && result.contents != null) {
            // An empty scan is ignored, leaving the shown text and the stored response as they
            // were.
            if(result.contents.length > 0) {
                requireView().findViewById<TextView>(R.id.txtScanValue).text = result.contents
                setResponse(result.contents)
            }
        }
    }


    companion object {

        fun create(key: String) = BaseFragment.withKey(QRScanFragment(), key)

        fun create(question: QuestionDef) = BaseFragment.forQuestion(QRScanFragment(), question)

        private const val QR_VALUE = "qr_value"
    }
}
