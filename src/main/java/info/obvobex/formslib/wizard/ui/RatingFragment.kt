/*
 * Shows a question title with a five-star, whole-step rating bar and stores the user's choice as a
 * whole-number string through setResponse. A previously stored response is shown again when the
 * view is built.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import kotlin.math.roundToInt

/**
 * Fragment for rating.
 */
class RatingFragment : BaseFragment() {

    override fun getItemViewId() = R.layout.fragment_page_rating

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val titleView = view.findViewById<TextView>(android.R.id.title)
        titleView.text = question.text ?: ""
        titleView.movementMethod = ScrollingMovementMethod()
        // The stored response must be numeric text, since toFloat throws on anything else. For
        // example, "4" shows four stars.
        responseValue?.let { requireView().findViewById<RatingBar>(R.id.ratingBar).rating = it.toFloat() }
        requireView().findViewById<RatingBar>(R.id.ratingBar).numStars = 5
        requireView().findViewById<RatingBar>(R.id.ratingBar).stepSize = 1f
        requireView().findViewById<RatingBar>(R.id.ratingBar).onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser ->
            if(fromUser){
                Log.d("RATING", "Rounded to int: " + rating.roundToInt())
                setResponse("${rating.roundToInt()}")
            }
        }
    }



    companion object {

        fun create(key: String) = BaseFragment.withKey(RatingFragment(), key)

        fun create(question: QuestionDef) = BaseFragment.forQuestion(RatingFragment(), question)
    }
}
