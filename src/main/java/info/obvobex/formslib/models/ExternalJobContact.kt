package info.obvobex.formslib.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A contact of a job the form is filled for; start and end are epoch milliseconds.
 */
@Parcelize
data class ExternalJobContact(
    val title: String?,
    val name: String?,
    val email: String?,
    val phone: String?,
    val startDateTime: Long,
    val endDateTime: Long
) : Parcelable {

    fun doesAnyFieldMatch(text: String): Boolean =
        listOfNotNull(title, name, email, phone).any { it.contains(text, ignoreCase = true) }

    fun hasContactInfo(): Boolean = !email.isNullOrEmpty() || !phone.isNullOrEmpty()

    /**
     * The email, or the phone when there is no email.
     */
    fun contactInfoStr(): String = email?.takeIf { it.isNotEmpty() } ?: phone ?: ""

    fun nameAndContactInfoStr(): String =
        listOfNotNull(name?.takeIf { it.isNotEmpty() }, contactInfoStr()).joinToString(" • ")
}
