package info.obvobex.formslib.wizard

import android.content.Intent
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import info.obvobex.formslib.models.Condition
import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.models.FormResponse
import info.obvobex.formslib.models.FormResponseJson
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.models.QuestionResponse
import info.obvobex.formslib.models.QuestionResponseItem
import java.lang.reflect.Type

class FormViewModel(
    val formDef: FormDef,
    currentPage: Int = 0,
    private val formResponse: FormResponse,
    private val contactEmailAutofill: String?
) : ViewModel() {
    private val gridTypeToken: Type by lazy { object : TypeToken<Map<String, List<String>>>() {}.type }
    private val gson: Gson by lazy { Gson() }
    /**
     * Indexes every question of the form by id, including ones that are skipped or hidden; with
     * duplicate ids, associateBy keeps the last question.
     */
    private val allQuestions = formDef.questions.associateBy { it.id }

    /**
     * Holds the questions the user will actually pass through, after skip logic and visibility
     * conditions are applied; only updateQuestionStack reassigns it, and the button and validity
     * checks index into it by page position.
     */
    private var questionStack: List<QuestionDef> = emptyList()
    private var _visibleQuestions: MutableLiveData<List<QuestionDef>> = MutableLiveData()
    private var _currentPage: MutableLiveData<Int> = MutableLiveData(currentPage)

    val visibleQuestions: LiveData<List<QuestionDef>>
        get() = _visibleQuestions
    val currentPage: LiveData<Int>
        get() = _currentPage

    /**
     * Seeds the answers from the saved response stack, keyed by question id. Answers to questions
     * that later become skipped or hidden stay in this map, so they still count for visibility
     * conditions and hasAnswers.
     */
    private val responses = formResponse.responseStack.associateBy { it.id }.toMutableMap()

    private val _questionAndResponses: MutableLiveData<List<QuestionAndResponse>> = MutableLiveData()
    val questionAndResponses: LiveData<List<QuestionAndResponse>>
        get() = _questionAndResponses

    val nextButtonState: MutableLiveData<ButtonState> = MutableLiveData(ButtonState.DISABLED)
    val prevButtonState: MutableLiveData<ButtonState> = MutableLiveData(ButtonState.DISABLED)

    /**
     * This block must stay below the property declarations above it, because start and the update
     * methods read responses and the LiveData fields, which are initialized in declaration order.
     * The order matters: the buttons read questionStack and so need it built first.
     */
    init {
        start()
        updateQuestionsAndResponses()
        updateButtonsState()
    }

    private fun updateQuestionsAndResponses() {
        // Pairs only the questions in the stack that have a stored answer. Unanswered questions
        // are left out, so this list can be shorter than questionStack.
        _questionAndResponses.value = questionStack.mapNotNull { question ->
            responses[question.id]?.let { response -> QuestionAndResponse(question, response) }
        }
    }

    /**
     * The stack is built before the contact email is filled in, so the autofilled answer does not
     * affect skip logic or visibility until the next updateQuestionStack call. It does appear in
     * questionAndResponses, because init calls updateQuestionsAndResponses after start.
     */
    fun start() {
        updateQuestionStack()
        if (!contactEmailAutofill.isNullOrEmpty()) {
            // Only the first send_to_contact question is filled, and any saved answer for it is
            // overwritten.
            formDef.questions.firstOrNull { it.type == "send_to_contact" }?.let { question ->
                responses[question.id] = QuestionResponseItem(
                    id = question.id,
                    response = contactEmailAutofill,
                    responseDisplay = contactEmailAutofill,
                    type = question.type
                )
            }
        }
    }

    private fun generateResponseList(responsesStr: String): List<QuestionResponse> {
        val responses = mutableListOf<QuestionResponse>()
        val jsonResponses = generateJsonResponse(responsesStr, formDef.id, formDef.title)
        val responseStack = jsonResponses.responseStack ?: return responses

        for (i in 0 until responseStack.length()) {
            val item = responseStack.getJSONObject(i)
            responses.add(QuestionResponse.fromJsonObject(item))
        }

        return responses
    }

    private fun generateJsonResponse(
        responsesStr: String?, id: Long, name: String?, gps: Location? = null,
        instanceId: String? = null, recipient: String? = null, caseId: String? = null
    ): FormResponseJson {
        // When a response string is given, the GPS, instance, recipient and case arguments are
        // ignored.
        responsesStr?.let { return FormResponseJson.fromStringResponses(it, id, name) }

        return FormResponseJson(id, name, instanceId, recipient, caseId).addGps(gps)
    }

    private fun answerIsOtherOption(response: String?, questionType: String?): Boolean {
        return (questionType == "picker" || questionType == "checkbox") &&
                response != null && response.indexOf("||") != -1
    }

    private fun isSingleOrMultipleChoice(item: QuestionDef): Boolean {
        return item.type == "picker" || item.type == "checkbox"
    }

    /**
     * Walks the form in order and adds each visited question, then lets its skip rule jump ahead.
     * For example, with ids 1 to 4, if question 1 is a picker answered "a" and its rule maps "a"
     * to id 4, then after adding question 1 the index is 1, the target index is 3, and the stack
     * becomes [1, 4].
     */
    private fun updateQuestionStack() {
        val stack = mutableListOf<QuestionDef>()

        var questionIndex = 0
        while (questionIndex < formDef.questions.size) {
            val question = formDef.questions[questionIndex]
            stack.add(question)
            questionIndex++
            val response = responses[question.id]?.response

            var responseSkip = response
            // A choice answer containing "||" is matched against the skip rule whose optionValue
            // is "-1", not against the raw answer.
            if (answerIsOtherOption(response, question.type)) {
                // TODO probably there isn't a way to know from which row the "Other" option, then check for other questions that have the same skipLogic
                responseSkip = "-1"
            }

            val skipLogic = if (isSingleOrMultipleChoice(question)) {
                question.skipLogic?.firstOrNull { it.optionValue == responseSkip }
            } else {
                // Non-choice questions apply their first skip rule as soon as they have any
                // answer, whatever its value.
                question.skipLogic?.firstOrNull()
            }
            // TODO The skipLogic to "the bottom of the page" it is still pending
            if (responseSkip == null || skipLogic == null)
                continue

            // A target id of -1 ends the stack right after the current question.
            if (skipLogic.toQuestionId == -1)
                break

            val nextQuestionIdx = formDef.questions.indexOfFirst { it.id == skipLogic.toQuestionId }
            // A target that lies behind the current position, or that is not found (indexOfFirst
            // gives -1), is ignored, and the walk continues with the next question.
            if (nextQuestionIdx > questionIndex)
                questionIndex = nextQuestionIdx
        }

        // Keeps a question only when its visibility condition holds. A condition whose source
        // question has no answer hides the question for both EQUALS and NOT_EQUALS.
        questionStack = stack.filter { question ->
            val condition = question.visibilityCondition
            val conditionResponse = condition?.let {
                responses[it.questionId]?.response
            }

            condition == null || (
                    (condition.condition() == Condition.EQUALS &&
                            conditionResponse != null &&
                            conditionResponse == condition.answerValue) ||
                            (condition.condition() == Condition.NOT_EQUALS &&
                                    conditionResponse != null &&
                                    conditionResponse != condition.answerValue)
                    )
        }

        val isValid = questionStack.all { isValid(it) }
        // Shows questions up to and including the first invalid one. For example, for [a valid, b
        // invalid, c], the visible list is [a, b].
        val questionsUntilFirstFailure = mutableListOf<QuestionDef>()
        for (q in questionStack) {
            questionsUntilFirstFailure.add(q)
            if (!isValid(q)) {
                break
            }
        }

        // The review page is appended only when every question in the stack is valid
        _visibleQuestions.value = if (isValid)
            questionsUntilFirstFailure + QuestionDef.reviewQuestion()
        else
            questionsUntilFirstFailure
    }

    fun getQuestionStackSize(): Int {
        return questionStack.size
    }

    /**
     * The stored response falls back to the display text when no raw value is given. An id not
     * found in the form gets the type "textbox". Duration and the remaining fields are reset to
     * zero or empty.
     */
    private fun setResponse(questionId: Int, responseDisplay: String?, response: String?): QuestionResponseItem {
        val questionResponse = response ?: responseDisplay
        val questionType = allQuestions[questionId]?.type ?: "textbox" //TODO How come that this question (id) does not exist in the form?
        val responseItem = QuestionResponseItem(
            questionId,
            questionResponse,
            responseDisplay,
            0L,
            questionType,
            "",
            0
        )

        responses[questionId] = responseItem

        return responseItem
    }

    /**
     * Any change to an answer rebuilds the stack first, then the pairs, then the buttons, because
     * each step reads the result of the one before.
     */
    fun updateResponse(questionId: Int, responseDisplay: String?, response: String?) {
        setResponse(questionId, responseDisplay, response)
        updateQuestionStack()
        updateQuestionsAndResponses()

        updateButtonsState()
    }

    fun getResponseValue(questionId: Int): String? {
        return responses[questionId]?.response
    }

    fun getResponseDisplay(questionId: Int): String? {
        return responses[questionId]?.responseDisplay
    }

    /**
     * Positions outside the stack, including the review page, report false.
     */
    fun isValidAtPosition(position: Int): Boolean {
        return if (position >= 0 && position < questionStack.size) {
            isValid(questionStack[position])
        } else {
            false
        }
    }

    private fun isValid(questionDef: QuestionDef): Boolean {
        // Questions that are not required always pass, whatever their answer.
        return !questionDef.required || isValidResponse(questionDef)
    }

    private fun isValidResponse(q: QuestionDef): Boolean {
        return when (q.type) {
            "description" -> {
                true
            }
            "grid" -> {
                isValidGrid(q)
            }
            "picker", "checkbox" -> {
                val response = getResponseValue(q.id)
                // An empty answer or the exact string "||||" counts as unanswered.
                response != null && response != "||||" && response.isNotEmpty()
            }
            else -> {
                !getResponseValue(q.id).isNullOrBlank()
            }
        }
    }

    /**
     * Expects a JSON object that maps each row to a list of choices. Every row needs a non-empty
     * list. For example, with 3 rows, {"r1":["x"],"r2":["y"]} has 2 keys, which is fewer than 3,
     * so the grid is invalid.
     */
    private fun isValidGrid(q: QuestionDef): Boolean {
        val value = getResponseValue(q.id)
        val rows = q.rows
        if (value.isNullOrBlank() || rows == null) {
            return false
        }
        return try {
            val map = gson.fromJson<Map<String, Collection<String>>>(value, gridTypeToken)
            map.size >= rows.size && map.all { it.value.isNotEmpty() }
        } catch (e: JsonParseException) {
            true
        }
    }

    fun setCurrentPage(position: Int) {
        _currentPage.value = position

        updateButtonsState()
    }

    /**
     * A page at or past the end of the stack is the review page, where Next becomes FINISHED. A
     * negative page leaves both states unchanged.
     */
    private fun updateButtonsState() {
        val currentPos = _currentPage.value ?: return

        if (currentPos >= questionStack.size) {
            nextButtonState.value = ButtonState.FINISHED
            prevButtonState.value = ButtonState.ENABLED
        } else if (currentPos >= 0) {
            // Next is enabled only when the current question is valid
            nextButtonState.value = if (isValid(questionStack[currentPos]))
                ButtonState.ENABLED
            else
                ButtonState.DISABLED

            // If previous button exists and is the first page, disable it
            prevButtonState.value = if (currentPos > 0)
                ButtonState.ENABLED
            else
                ButtonState.DISABLED
        }
    }

    private fun currentQuestionAndResponses(): List<QuestionAndResponse> {
        return _questionAndResponses.value ?: emptyList()
    }

    /**
     * True when at least one stored answer has a non-null response, even if that answer belongs to
     * a skipped or hidden question.
     */
    fun hasAnswers(): Boolean {
        if (responses.isEmpty()) {
            return false
        }

        return responses.any { it.value.response != null }
    }

    /**
     * Uses only the answered questions in the current stack and sums their durations. The apply
     * block changes the same QuestionResponseItem objects that the responses map holds, so the
     * signature and photo rewrites are also seen by later reads of that map.
     */
    private fun getFormResult(): FormResponse {
        val qAndRs = currentQuestionAndResponses()
        var timeSpent = 0L
        val allResponses = qAndRs.map {
            timeSpent += it.response.duration

            it.response.apply {
                if (type == "signature") {
                    this.response = it.response.responseDisplay
                }

                if (type == "takepicture") {
                    this.photosInfo = it.response.responseDisplay ?: ""
                }
            }
        }

        return formResponse.copy(
            timestamp = System.currentTimeMillis(),
            responseStack = allResponses,
            duration = timeSpent
        )
    }

    /**
     * Builds the same result as getFormResult but leaves the signature and photo items as they
     * are.
     */
    private fun getPendingFormResult(): FormResponse {
        val qAndRs = currentQuestionAndResponses()
        var timeSpent = 0L
        val allResponses = qAndRs.map {
            timeSpent += it.response.duration

            it.response
        }

        return formResponse.copy(
            timestamp = System.currentTimeMillis(),
            responseStack = allResponses,
            duration = timeSpent
        )
    }

    fun getPendingFormResultStr(): String {
        return getPendingFormResult().toJsonString(gson)
    }

    /**
     * A null pending form id is sent as 0L.
     */
    fun getResultIntent(pendingFormId: Long?): Intent {
        val result = getFormResult()
        return Intent().putExtra("extra_form", formDef)
            .putExtra("extra_responses", result.toJsonString(gson))
            .putExtra("id", formDef.id)
            .putExtra("name", formDef.title)
            .putExtra("timestamp", result.timestamp)
            .putExtra("extra_pending_form_id", pendingFormId ?: 0L)
    }
}
