/*
 * Extends the text page with a button that opens a bottom sheet of ways to fill the edtInput
 * field. The field can be filled from an email or phone number picked with the system contact
 * picker, from an optional external phone passed in arguments, or from a searchable list of job
 * contacts. The create factories write the arguments, and these are read again each time the sheet
 * opens. Picker results come back through onActivityResult, keyed by request code. getContactInfo
 * then reads them from the contacts provider before they are written to the field.
 */
package info.obvobex.formslib.wizard.ui

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import info.obvobex.formslib.R
import info.obvobex.formslib.models.ExternalJobContact
import info.obvobex.formslib.models.ExternalPhone
import info.obvobex.formslib.models.QuestionDef

/**
 * A text page whose input can be filled from the device contacts, an external phone or the job contacts.
 */
class SendToContactFragment : TextFragment() {
	/**
	 * Must contain the add button and edtInput, which later steps look up by id.
	 */
	override fun getItemViewId(): Int {
		return R.layout.fragment_page_send_to_contact
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		requireView().findViewById<ImageButton>(R.id.send_to_contact_add_button).setOnClickListener {
			showBottomSheet()
		}
	}

	private fun showBottomSheet() {
		// A new dialog and view are built on every tap, so the options always reflect the current
		// arguments.
		val dialog = BottomSheetDialog(requireContext(), R.style.Lib_Forms_BottomSheetDialogTheme)

		val view: View = View.inflate(requireContext(), R.layout.send_to_contact_bottom_sheet, null)

		view.findViewById<LinearLayout>(R.id.send_to_contact_bottom_sheet_email_option).setOnClickListener {
			// Launches the picker and then closes the sheet; the picked value arrives later in
			// onActivityResult.
			pickContactEmail()
			dialog.dismiss()
		}

		view.findViewById<LinearLayout>(R.id.send_to_contact_bottom_sheet_phone_option).setOnClickListener {
			pickContactPhone()
			dialog.dismiss()
		}

		// The extra option is made visible only when an ExternalPhone was passed, and choosing it
		// writes that phone's number straight into the field.
		arguments?.getParcelable<ExternalPhone>(ARG_EXTERNAL_PHONE)?.also { phone ->

			view.findViewById<TextView>(R.id.send_to_contact_bottom_sheet_extra_option_label).text = phone.label
			view.findViewById<LinearLayout>(R.id.send_to_contact_bottom_sheet_extra_option).visibility = View.VISIBLE
			view.findViewById<LinearLayout>(R.id.send_to_contact_bottom_sheet_extra_option).setOnClickListener {
				requireView().findViewById<EditText>(R.id.edtInput).setText(phone.phone)
				dialog.dismiss()
			}
		}

		// The jobs option is shown only for a non-empty list; the create overload taking a key
		// stores no list, so it never appears there.
		arguments?.getParcelableArrayList<ExternalJobContact>(ARG_EXTERNAL_JOB_CONTACTS)?.also {
			if (it.isNotEmpty()) {
				view.findViewById<LinearLayout>(R.id.send_to_contact_bottom_sheet_jobs_contacts).visibility =
					View.VISIBLE
				view.findViewById<LinearLayout>(R.id.send_to_contact_bottom_sheet_jobs_contacts)
					.setOnClickListener { _ ->
						showJobsBottomSheet(it)
						dialog.dismiss()
					}
			}
		}

		dialog.setContentView(view)
		dialog.show()
	}

	private fun showJobsBottomSheet(list: ArrayList<ExternalJobContact>) {

		val jobsListLayout: View = View.inflate(requireContext(), R.layout.select_job_contact_list, null)

		val dialog = BottomSheetDialog(requireContext(), R.style.Lib_Forms_BottomSheetDialogTheme)

		val sheetWrapper = jobsListLayout.findViewById<LinearLayout>(R.id.select_job_contact_container)
		// Sets the minimum height to the full screen height, which lets the sheet fill the screen
		// once it is set to expanded below.
		sheetWrapper.minimumHeight = requireContext().resources.displayMetrics.heightPixels

		val mToolbar = jobsListLayout.findViewById<Toolbar>(R.id.toolbar)
		val mRecyclerView = jobsListLayout.findViewById<RecyclerView>(R.id.recyclerView)

		mToolbar.setNavigationOnClickListener {
			dialog.dismiss()
		}
		mRecyclerView.adapter = JobContactListAdapter(requireContext(), list) { contact ->
			dialog.dismiss()
			// Closes the dialog first, then fills the input with the chosen contact's
			// contactInfoStr result.
			requireView().findViewById<EditText>(R.id.edtInput).setText(contact.contactInfoStr())
		}

		val searchItem = mToolbar.menu.findItem(R.id.action_search)
		val searchView = searchItem.actionView as SearchView

		searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

			override fun onQueryTextSubmit(query: String?): Boolean {
				// Returning false leaves submit handling to the SearchView default.
				return false
			}

			override fun onQueryTextChange(newText: String?): Boolean {
				// Only non-blank text is passed to the adapter's filter; returning true marks the
				// change as handled.
				if (!newText.isNullOrBlank()) {
					(mRecyclerView.adapter as JobContactListAdapter).filter(newText)
				}
				return true
			}

		})
		dialog.setContentView(jobsListLayout)
		dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
		dialog.show()
	}

	private fun pickContactEmail() {
		val intent = Intent(Intent.ACTION_PICK)
		// This MIME type is the contacts email data directory, so the picker lists email entries
		// and returns the URI of the chosen one.
		intent.type = "vnd.android.cursor.dir/email_v2"

		// If no app handles the pick, nothing is launched and the tap only closes the sheet.
		if (intent.resolveActivity(requireContext().packageManager) != null) {
			startActivityForResult(intent, REQUEST_PICK_CONTACT_EMAIL)
		}
	}

	private fun pickContactPhone() {
		val intent = Intent(Intent.ACTION_PICK)
		intent.type = "vnd.android.cursor.dir/phone_v2"

		if (intent.resolveActivity(requireContext().packageManager) != null) {
			startActivityForResult(intent, REQUEST_PICK_CONTACT_PHONE)
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		when (requestCode) {
			REQUEST_PICK_CONTACT_EMAIL -> {
				if (resultCode == Activity.RESULT_OK && data != null) {
					val contactInfo = getContactInfo(data.data, ContactsContract.CommonDataKinds.Email.ADDRESS)
					requireView().findViewById<EditText>(R.id.edtInput).setText(contactInfo)
				}
			}
			REQUEST_PICK_CONTACT_PHONE -> {
				if (resultCode == Activity.RESULT_OK && data != null) {
					var contactInfo = getContactInfo(data.data, ContactsContract.CommonDataKinds.Phone.NUMBER)
					// Keeps only digits and plus signs, so "+1 (555) 010-2000" becomes
					// "+15550102000".
					contactInfo = contactInfo.replace("[^+0-9]".toRegex(), "")
					requireView().findViewById<EditText>(R.id.edtInput).setText(contactInfo)
				}
			}
		}
	}

	@Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
	override fun setInputType() {
		val mEdtInput = requireView().findViewById<EditText>(R.id.edtInput)
		// Uses plain text input because the field may hold either an email address or a phone
		// number.
		mEdtInput.inputType = InputType.TYPE_CLASS_TEXT
	}

	/**
	 * Reads the column named by type from the first row of the picked data URI. Returns an empty
	 * string when the URI is null, the query gives no cursor or the column is absent.
	 */
	private fun getContactInfo(data: Uri?, type: String): String {
		var contactInfo = ""
		data?.also { uri ->
			val cursor: Cursor? = requireContext().contentResolver.query(uri, null, null, null, null)
			cursor?.apply {
				moveToFirst()
				val columnIndex = getColumnIndex(type)
				if (columnIndex >= 0) {
					contactInfo = getString(columnIndex)
				}
			}
			cursor?.close()
		}
		return contactInfo
	}

	companion object {
		/**
		 * These request codes tell the two picker results apart in onActivityResult.
		 */
		private const val REQUEST_PICK_CONTACT_EMAIL = 1
		private const val REQUEST_PICK_CONTACT_PHONE = 2

		private const val ARG_EXTERNAL_PHONE = "external_phone"
		private const val ARG_EXTERNAL_JOB_CONTACTS = "external_job_contacts"

		/**
		 * Stores the key under "key" together with the optional phone; a null phone leaves the
		 * extra option hidden.
		 */
		fun create(key: String, externalPhone: ExternalPhone?): SendToContactFragment {
			return SendToContactFragment().apply {
				arguments = Bundle()
					.apply {
						putString("key", key)
						putParcelable(ARG_EXTERNAL_PHONE, externalPhone)
					}
			}
		}

		/**
		 * Stores the question definition under "question" together with the optional phone and job
		 * contact list; a null or empty list keeps the jobs option hidden.
		 */
		fun create(
			questionDef: QuestionDef,
			externalPhone: ExternalPhone?,
			externalJobContactList: ArrayList<ExternalJobContact>?
		): SendToContactFragment {
			return SendToContactFragment().apply {
				arguments = Bundle()
					.apply {
						putParcelable("question", questionDef)
						putParcelable(ARG_EXTERNAL_PHONE, externalPhone)
						putParcelableArrayList(ARG_EXTERNAL_JOB_CONTACTS, externalJobContactList)
					}
			}
		}
	}
}
