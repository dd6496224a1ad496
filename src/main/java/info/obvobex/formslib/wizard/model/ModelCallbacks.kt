package info.obvobex.formslib.wizard.model

/**
 * Told when a page's answer or the set of pages changes.
 */
interface ModelCallbacks {
    fun onPageDataChanged(page: Page?)
    fun onPageTreeChanged()
}
