package info.obvobex.lib.pois.utils

import android.content.Context
import android.net.Uri

object ImageUtils {
    /**
     * Degrees to rotate the picture at uri so that it shows upright.
     */
    fun getOrientationFromUri(context: Context, uri: String): Float =
        info.obvobex.formslib.utils.ImageUtils.getOrientation(context, Uri.parse(uri))
}
