/*
 * Notified by SignatureView when a stroke starts and ends.
 */
package info.obvobex.formslib.signatureView

interface SignatureCallbacks {
    fun onSignatureStarted()
    fun onSignatureFinished()
}
