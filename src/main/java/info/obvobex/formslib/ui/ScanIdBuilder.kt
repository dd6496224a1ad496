package info.obvobex.formslib.ui

import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * Starts the ID card scanner for a fragment's result. The scanner answers RESULT_OK with the text
 * it read in the String extra "scanned_id".
 */
class ScanIdBuilder private constructor(private val fragment: Fragment) {

    enum class ScanType { GT, SV }

    private var scanType = ScanType.GT
    private var requestCode = 0

    fun scanType(scanType: ScanType) = apply { this.scanType = scanType }

    fun requestCode(requestCode: Int) = apply { this.requestCode = requestCode }

    fun execute() {
        val intent = Intent(ACTION_SCAN_ID)
            .setPackage(fragment.requireContext().packageName)
            .putExtra(EXTRA_SCAN_TYPE, scanType)
        fragment.startActivityForResult(intent, requestCode)
    }

    companion object {
        const val ACTION_SCAN_ID = "info.obvobex.formslib.action.SCAN_ID"
        const val EXTRA_SCAN_TYPE = "scan_type"

        fun forSupportFragment(fragment: Fragment) = ScanIdBuilder(fragment)
    }
}
