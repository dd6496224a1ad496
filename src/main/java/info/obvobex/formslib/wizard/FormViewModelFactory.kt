package info.obvobex.formslib.wizard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import info.obvobex.formslib.models.ExternalJobContact
import info.obvobex.formslib.models.ExternalPhone
import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.models.FormResponse
import info.obvobex.formslib.ui.VehicleType

/**
 * Builds the [FormViewModel]. The phone, job contacts and vehicle type are for the pages
 * ([FormQuestionsAdapter]), not the view model. A current page of -1 (none passed) starts at 0.
 */
class FormViewModelFactory(
    private val formDef: FormDef,
    private val currentPage: Int,
    private val formResponse: FormResponse,
    externalPhone: ExternalPhone?,
    private val contactEmailAutofill: String?,
    externalJobContactList: ArrayList<ExternalJobContact>?,
    vehicleType: VehicleType
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        FormViewModel(formDef, currentPage.coerceAtLeast(0), formResponse, contactEmailAutofill) as T
}
