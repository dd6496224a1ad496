/*
 * Parcelable question definitions that Gson builds from the form JSON as part of FormDef's
 * question list, and that FormQuestionsAdapter reads by type to pick each wizard page. Options,
 * skip rules, visibility conditions, grid rows and columns, config and validation all hang off a
 * QuestionDef, and every one of them may be absent.
 */
package info.obvobex.formslib.models

import android.os.Parcelable
import com.google.android.gms.maps.model.LatLngBounds
import kotlinx.parcelize.Parcelize

/**
 * One question of a form; type is matched as a plain string in FormQuestionsAdapter, where an
 * unknown type falls back to the text page.
 */
@Parcelize
data class QuestionDef(
    val id: Int,
    val type: String,
    val text: String? = null,
    val required: Boolean = false,
    val subtype: String? = null,
    val index: Int = 0,
    val questionOptions: List<QuestionOption>? = null,
    val skipLogic: List<SkipLogic>? = null,
    val visibilityCondition: VisibilityCondition? = null,
    val rows: List<QuestionRow>? = null,
    val columns: List<QuestionColumn>? = null,
    val config: QuestionConfig? = null,
    val validation: QuestionValidation? = null,
    val descriptionTitle: String? = null,
    val descriptionBody: String? = null
) : Parcelable {
    companion object {
        /**
         * The type FormQuestionsAdapter maps to ReviewFragment; reviewQuestion gives it id -1,
         * which is also its page key.
         */
        const val TYPE_REVIEW = "review"

        /**
         * The review page that closes the wizard; it is no question of the form.
         */
        fun reviewQuestion() = QuestionDef(-1, TYPE_REVIEW)
    }
}

/**
 * value is what an answer stores, display the text the user sees.
 */
@Parcelize
data class QuestionOption(val value: String, val display: String) : Parcelable

@Parcelize
data class QuestionRow(val value: Int, val display: String) : Parcelable

@Parcelize
data class QuestionColumn(val value: Int, val display: String) : Parcelable

/**
 * Answering [optionValue] (any answer for types without options) jumps to [toQuestionId]; -1 ends
 * the form.
 */
@Parcelize
data class SkipLogic(val optionValue: String?, val toQuestionId: Int) : Parcelable

/**
 * The question shows only when question [questionId]'s answer meets [condition] against
 * [answerValue].
 */
@Parcelize
data class VisibilityCondition(
    val questionId: Int,
    val answerValue: String?,
    val condition: String?
) : Parcelable {
    /**
     * Only "equals" and "not_equals" are known; any other string or null gives null.
     */
    fun condition(): Condition? = when (condition) {
        "equals" -> Condition.EQUALS
        "not_equals" -> Condition.NOT_EQUALS
        else -> null
    }
}

enum class Condition { EQUALS, NOT_EQUALS }

@Parcelize
data class QuestionConfig(val allowMultiple: Boolean?) : Parcelable

/**
 * Places an answer is checked against: POI ids, POI group ids, an allowed error and map bounds,
 * each optional.
 */
@Parcelize
data class QuestionValidation(
    val poiIds: ArrayList<Long>?,
    val poiGroupIds: ArrayList<Long>?,
    val maxError: Int?,
    val latLngBounds: ArrayList<LatLngBounds>?
) : Parcelable
