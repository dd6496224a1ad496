package info.obvobex.formslib.wizard

/**
 * FINISHED is the Next button on the review page, where it submits the form.
 */
enum class ButtonState {
    ENABLED, DISABLED, FINISHED
}
