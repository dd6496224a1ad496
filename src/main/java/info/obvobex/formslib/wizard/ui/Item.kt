package info.obvobex.formslib.wizard.ui

import info.obvobex.formslib.models.ExternalJobContact

/**
 * A row of the job contact list: a date header or a contact.
 */
sealed class Item {
    data class HeaderItem(val title: String) : Item()
    data class JobContactItem(val externalJobContact: ExternalJobContact) : Item()
}
