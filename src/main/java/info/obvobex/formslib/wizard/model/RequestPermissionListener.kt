package info.obvobex.formslib.wizard.model

/**
 * Gets the result of a permission request a page made through the host.
 */
interface RequestPermissionListener {
    fun onRequestPermission(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
}
