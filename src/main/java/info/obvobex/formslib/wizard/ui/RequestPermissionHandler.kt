package info.obvobex.formslib.wizard.ui

import info.obvobex.formslib.wizard.model.RequestPermissionListener

/**
 * The host asks for permissions on a page's behalf and hands the result to its listener.
 */
interface RequestPermissionHandler {
    fun setRequestPermissionListener(requestPermissionListener: RequestPermissionListener?)
    fun hasPermission(permission: String): Boolean
    fun requestPermission(permissions: Array<String>, requestCode: Int)
}
