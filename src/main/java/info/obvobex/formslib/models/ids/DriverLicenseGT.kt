package info.obvobex.formslib.models.ids

import com.google.gson.Gson

/**
 * A Guatemalan driver licence read from its PDF417 code; the document number is the holder's
 * 13-digit CUI.
 */
data class DriverLicenseGT(val documentNumber: String, val data: String) {

    override fun toString(): String = Gson().toJson(this)

    companion object {
        private val cui = Regex("\\d{13}")

        fun parse(contents: String): DriverLicenseGT? =
            cui.find(contents)?.let { DriverLicenseGT(it.value, contents) }
    }
}
