/*
 * Provides the shared base for wizard page fragments that each show one question and keep its
 * answer in the host activity. A page is built by `forQuestion`, which puts the `QuestionDef` into
 * the arguments before the fragment is attached. `onCreateView` runs `init`, which reads that
 * question and binds the activity as the callback and the permission handler, then inflates the
 * layout chosen by the subclass. `onViewCreated` fills the shared title view. Responses are read
 * and written through the callback under `question.id`, so none of these members work before
 * `onCreateView` has run.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import info.obvobex.formslib.models.QuestionDef
import org.jetbrains.anko.support.v4.withArguments

abstract class BaseFragment : Fragment() {

    /**
     * Created on first access, so pages that never use it don't pay for it.
     */
    protected val gson by lazy { Gson() }
    protected lateinit var question: QuestionDef
    protected lateinit var title: String
    protected lateinit var callback: PageFragmentCallbacks
    protected lateinit var permissionHandler: RequestPermissionHandler

    /**
     * Runs from `onCreateView`, so the `lateinit` fields stay unset until then and reading
     * `responseValue` earlier throws. Missing arguments, or an activity lacking either interface,
     * fail here with an exception.
     */
    private fun init() {
        question = arguments?.getParcelable(ARG_QUESTION)
            ?: throw IllegalArgumentException("QuestionDef must be provided")
        // A question with null text gets an empty title instead of failing.
        title = question.text ?: ""
        if (activity is PageFragmentCallbacks)
            callback = activity as PageFragmentCallbacks
        else
            throw ClassCastException("Activity must implement PageFragmentCallbacks")
        if (activity is RequestPermissionHandler)
            permissionHandler = activity as RequestPermissionHandler
        else
            throw ClassCastException("Activity must implement RequestPermissionHandler")
        // Subclass hook, called only once every field above is set and before the layout is
        // inflated.
        onInitialised()
    }

    open fun onInitialised() {}

    val responseValue: String?
        get() = callback.getQuestionResponseValue(question.id)

    val responseDisplay: String?
        get() = callback.getQuestionResponseDisplay(question.id)

    /**
     * `display` is the text shown to the user and `value` the stored answer, which defaults to
     * null. Every call also saves the pending survey state, so each answer is persisted as soon as
     * it is given.
     */
    fun setResponse(display: String, value: String? = null) {
        callback.setQuestionResponse(questionId = question.id, display = display, value = value)
        callback.savePendingSurveyState()
    }

    /**
     * An empty string counts as unanswered, the same as null; subclasses may use another rule.
     */
    open fun isCompleted() = !responseValue.isNullOrEmpty()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        Log.v("FORMS", "BaseFragment onCreateView")
        init()
        // `attachToRoot` is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getItemViewId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every layout from `getItemViewId` must hold a `TextView` with `android.R.id.title`, or
        // this non-null assignment throws.
        val fragmentTitle: TextView = view.findViewById(android.R.id.title)
        with(fragmentTitle) {
            text = title
            movementMethod = ScrollingMovementMethod()
        }
    }

    /**
     * @returns The Layout Id that corresponds to the desired item view to be shown
     */
    abstract fun getItemViewId(): Int

    companion object {
        const val ARG_KEY = "key"
        const val ARG_QUESTION = "question"

        @Deprecated(message = "DO NOT USE", replaceWith = ReplaceWith(expression = "forQuestion(questionDef)"))
		fun <T : Fragment> T.withKey(key: String): T {
            return withArguments(ARG_KEY to key)
        }

        /**
         * Replaces any existing arguments bundle, so a key set earlier by `withKey` is dropped;
         * returns the same instance for chaining.
         */
        fun <T : Fragment> T.forQuestion(question: QuestionDef): T {
            this.arguments = Bundle().apply {
                putParcelable(ARG_QUESTION, question)
            }
            return this
        }

        /**
         * The Java names keep these apart from the extensions above, which compile to the same
         * static signatures.
         */
        @JvmName("withKeyOf")
        fun <T : Fragment> withKey(fragment: T, key: String): T = fragment.withKey(key)

        @JvmName("forQuestionOf")
        fun <T : Fragment> forQuestion(fragment: T, question: QuestionDef): T = fragment.forQuestion(question)
    }
}
