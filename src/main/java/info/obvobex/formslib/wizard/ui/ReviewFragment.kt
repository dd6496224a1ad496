/*
 * Shows each question with its response in a list and lets the user jump back to edit one. The
 * host activity supplies the question and response pairs as LiveData and handles the edit request
 * through Callbacks. The fragment maps every pair to a ReviewItem and hands the list to
 * ReviewAdapter.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import info.obvobex.formslib.R
import info.obvobex.formslib.wizard.QuestionAndResponse
import info.obvobex.formslib.wizard.model.ModelCallbacks
import info.obvobex.formslib.wizard.model.Page
import info.obvobex.formslib.wizard.model.ReviewItem

/**
 * Fragment that displays the questions and their responses for review.
 */
class ReviewFragment : Fragment(), ModelCallbacks {
	/**
	 * Assigned in init from the host activity before anything else in onCreateView reads it.
	 */
	private lateinit var mCallbacks: Callbacks
	private lateinit var mReviewAdapter: ReviewAdapter

	@Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		// Must run before the adapter is built, because the adapter's click handler reads
		// mCallbacks; a host that does not implement Callbacks fails here with ClassCastException.
		init()

		// Tapping an item passes its question id to the host's onEditScreenAfterReview.
		mReviewAdapter = ReviewAdapter(requireContext()) { mCallbacks.onEditScreenAfterReview(it.questionId) }

		return inflater.inflate(R.layout.fragment_review_page, container, false)
	}

	/**
	 * Sets [ReviewFragment.mCallbacks] from the host activity, which must implement [Callbacks].
	 */
	private fun init() {
		val activity = activity
		if (activity !is Callbacks) {
			throw ClassCastException("Activity must implement fragment's ReviewFragment callbacks")
		}
		mCallbacks = activity
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// The layout must contain a RecyclerView with the platform list id, and the adapter
		// created in onCreateView is attached to it here.
		view.findViewById<RecyclerView>(android.R.id.list).apply {
			layoutManager = LinearLayoutManager(requireContext())
			adapter = mReviewAdapter
		}

		// Called here because viewLifecycleOwner is only available once the view exists, so the
		// observer stops when the view is destroyed.
		setUpListeners()
	}

	/**
	 * Observes the list of questions and responses and passes it to the adapter as review items.
	 */
	private fun setUpListeners() {
		// Each new list replaces all adapter items, and a null question text becomes an empty
		// string.
		mCallbacks.responsesLiveData.observe(viewLifecycleOwner, {
			val questions = it.map { questionAndResponse ->
				ReviewItem(
					questionAndResponse.question.id,
					questionAndResponse.question.index,
					questionAndResponse.question.text ?: "",
					questionAndResponse.response.responseDisplay,
					questionAndResponse.question.type
				)
			}
			mReviewAdapter.setItems(questions)
		})
	}

	override fun onPageTreeChanged() {
		onPageDataChanged(null)
	}

	override fun onPageDataChanged(page: Page?) {
	}

	/**
	 * Callbacks for host activity.
	 */
	interface Callbacks {

		val responsesLiveData: LiveData<List<QuestionAndResponse>>

		fun onEditScreenAfterReview(questionId: Int)
	}

	enum class ViewType {
		TEXT, IMAGE, SIGNATURE, RATING, VEHICLE_DAMAGE
	}
}
