/*
 * Feeds a ViewPager2 with a fragment per entry of the list passed to setQuestions, choosing the
 * page class from the question's type string and handing the phone, contact list or vehicle type
 * only to the pages that take them. Pages are keyed by question id through getItemId and
 * containsItem, so when the list changes FragmentStateAdapter keeps the fragments of questions
 * still present and drops the rest. The pager is remembered on attach so that setQuestions can put
 * off its refresh while a layout pass runs.
 */
package info.obvobex.formslib.wizard

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import info.obvobex.formslib.models.ExternalJobContact
import info.obvobex.formslib.models.ExternalPhone
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.ui.VehicleType
import info.obvobex.formslib.wizard.ui.DateFragment
import info.obvobex.formslib.wizard.ui.DateTimeFragment
import info.obvobex.formslib.wizard.ui.DescriptionFragment
import info.obvobex.formslib.wizard.ui.GridFragment
import info.obvobex.formslib.wizard.ui.IdScanFragment
import info.obvobex.formslib.wizard.ui.MoneyFragment
import info.obvobex.formslib.wizard.ui.MultipleChoiceFragment
import info.obvobex.formslib.wizard.ui.NumberFragment
import info.obvobex.formslib.wizard.ui.QRScanFragment
import info.obvobex.formslib.wizard.ui.RatingFragment
import info.obvobex.formslib.wizard.ui.ReviewFragment
import info.obvobex.formslib.wizard.ui.SendToContactFragment
import info.obvobex.formslib.wizard.ui.SignatureFragment
import info.obvobex.formslib.wizard.ui.SingleChoiceFragment
import info.obvobex.formslib.wizard.ui.TakePictureFragment
import info.obvobex.formslib.wizard.ui.TextFragment
import info.obvobex.formslib.wizard.ui.TimeOfDayFragment
import info.obvobex.formslib.wizard.ui.VehicleDamageFragment

/**
 * The wizard's pages, one per visible question by its type, the review page last. A type with no
 * page of its own gets the text page.
 */
class FormQuestionsAdapter(
    activity: FragmentActivity,
    private val externalPhone: ExternalPhone?,
    private val vehicleType: VehicleType,
    private val externalJobContactList: ArrayList<ExternalJobContact>?
) : FragmentStateAdapter(activity) {

    /**
     * Replaced as a whole by setQuestions; positions and item count come from it.
     */
    private var questions: List<QuestionDef> = emptyList()

    /**
     * Set on attach, null before, and only read to check for a running layout.
     */
    private var pager: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        pager = recyclerView
    }

    fun setQuestions(questions: List<QuestionDef>) {
        this.questions = questions
        // A page that answers while the pager lays it out (the money page stores its "0") gets
        // its new pages once that layout is done.
        val pager = pager
        // RecyclerView throws IllegalStateException when notified while computing layout, so the
        // refresh is posted to run after it.
        if (pager != null && pager.isComputingLayout) pager.post { notifyDataSetChanged() } else notifyDataSetChanged()
    }

    override fun getItemCount() = questions.size

    // Pages are keyed by question id, so a position that skip logic gives to another question
    // gets that question's page.
    override fun getItemId(position: Int) = questions[position].id.toLong()

    /**
     * Must agree with getItemId, or FragmentStateAdapter would drop or keep the wrong fragments
     * when the list changes.
     */
    override fun containsItem(itemId: Long) = questions.any { it.id.toLong() == itemId }

    override fun createFragment(position: Int): Fragment {
        val question = questions[position]
        // Each page gets the question it shows; an unknown or new type falls to TextFragment.
        return when (question.type) {
            "number-2" -> NumberFragment.create(question)
            "picker" -> SingleChoiceFragment.create(question)
            "checkbox" -> MultipleChoiceFragment.create(question)
            "takepicture" -> TakePictureFragment.create(question)
            "signature" -> SignatureFragment.create(question)
            "rating" -> RatingFragment.create(question)
            "dateTime" -> DateTimeFragment.create(question)
            "date" -> DateFragment.create(question)
            "timeOfDay" -> TimeOfDayFragment.create(question)
            "send_to_contact" -> SendToContactFragment.create(question, externalPhone, externalJobContactList)
            "money" -> MoneyFragment.create(question)
            "qr" -> QRScanFragment.create(question)
            "id_scan" -> IdScanFragment.create(question)
            "grid" -> GridFragment.create(question)
            "description" -> DescriptionFragment.create(question)
            "vehicle_damage" -> VehicleDamageFragment.create(question, vehicleType)
            // The review page takes no question.
            QuestionDef.TYPE_REVIEW -> ReviewFragment()
            else -> TextFragment.create(question)
        }
    }
}
