package info.obvobex.formslib.models

/**
 * Where the server wants a photo of a sent response (pid, question, repetition, index) and where
 * the photo is on the device (uri, path). dbID is its row in the upload queue.
 */
class PictureResponseLocator {
    var pid: String? = null
    var question_id: Long = 0
    var repetition: Int? = null
    var index: Int = 0
    var uri: String? = null
    var path: String? = null
    var name: String? = null
    var timestamp: Long = 0
    var dbID: Long = 0
}
