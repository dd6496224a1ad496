package info.obvobex.formslib.wizard.ui

import info.obvobex.formslib.wizard.model.RequestPermissionListener

/**
 * Base of the pages whose answer is an image stored on the device; writeResult stores it as the
 * page's response.
 */
abstract class ImageFragment : BaseFragment(), RequestPermissionListener {
    abstract fun writeResult()
}
