package info.obvobex.formslib.utils

import android.content.Context
import android.net.Uri

object FileUtils {

    /**
     * The file path behind a file or media content uri, or null when the uri names no file.
     */
    fun getPath(context: Context, uri: Uri): String? = ImageUtils.getRealPathFromUri(context, uri)
}
