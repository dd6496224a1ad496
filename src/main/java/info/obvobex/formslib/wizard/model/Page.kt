package info.obvobex.formslib.wizard.model

/**
 * A page of the older wizard: a title and the answer given on it.
 */
open class Page(val title: String?) {
    private var display: String? = null
    private var value: String? = null

    fun getResponseValue(): String? = value

    fun setResponse(display: String?, value: String?) {
        this.display = display
        this.value = value
    }
}
