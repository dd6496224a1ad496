/*
 * Splits the text of a Costa Rican ID card's PDF417 code into fields by fixed widths and rejects
 * text whose first field is not a nine-digit number.
 */
package info.obvobex.formslib.models.ids

import com.google.gson.Gson

/**
 * The record in the PDF417 code of a Costa Rican identity card: fixed-width fields, the id number
 * first.
 */
data class CRID(
    val id: String,
    val firstSurname: String,
    val secondSurname: String,
    val name: String,
    val gender: String,
    val birthDate: String,
    val expiryDate: String
) {
    override fun toString(): String = Gson().toJson(this)

    companion object {
        // The width of each field in constructor order, 108 characters in all.
        private val widths = intArrayOf(9, 26, 26, 30, 1, 8, 8)

        fun parse(data: ByteArray): CRID? {
            // ISO-8859-1 maps each byte to one character, so the widths count bytes.
            val text = String(data, Charsets.ISO_8859_1)
            var start = 0
            val fields = widths.map { width ->
                val field = text.substring(minOf(start, text.length), minOf(start + width, text.length))
                start += width
                field.trim()
            }
            if (fields[0].length != 9 || !fields[0].all { it.isDigit() }) return null
            return CRID(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6])
        }
    }
}
