/*
 * Keeps the scanned lines that look like MRZ lines, reads fields from the last three at fixed
 * positions, and returns the document number with a JSON map of all fields.
 */
package info.obvobex.formslib.utils

import com.google.gson.Gson

/**
 * Reads the machine readable zone (three lines of 30 characters) from the text scanned off an ID
 * card.
 */
object IdParser {

    class ParsedId(val responseDisplay: String, val responseValue: String?)

    private val mrzLine = Regex("[A-Z0-9<]{30}")

    fun parseResult(raw: String): ParsedId? {
        /**
         * Spaces are removed and letters uppercased before a line must be exactly 30 of the
         * allowed characters.
         */
        val lines = raw.lines().map { it.replace(" ", "").uppercase() }.filter { mrzLine.matches(it) }
        if (lines.size < 3) return null
        /**
         * Only the last three matching lines are read.
         */
        val (first, second, third) = lines.takeLast(3)
        val documentNumber = first.substring(5, 14).trim('<')
        if (documentNumber.isEmpty()) return null
        /**
         * "AAA<BB<<CCC<<<" gives surnames "AAA BB" and given names "CCC".
         */
        val names = third.split("<<", limit = 2)
        val fields = linkedMapOf(
            "document_number" to documentNumber,
            "country" to first.substring(2, 5).trim('<'),
            "optional_data" to first.substring(15).trim('<'),
            "birth_date" to second.substring(0, 6),
            "sex" to second.substring(7, 8).trim('<'),
            "expiry_date" to second.substring(8, 14),
            "nationality" to second.substring(15, 18).trim('<'),
            "surnames" to names[0].replace('<', ' ').trim(),
            "given_names" to names.getOrElse(1) { "" }.replace('<', ' ').trim()
        )
        /**
         * linkedMapOf keeps the JSON keys in insertion order.
         */
        return ParsedId(documentNumber, Gson().toJson(fields))
    }
}
