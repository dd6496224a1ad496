package info.obvobex.formslib.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File

object ImageUtils {
    private const val MAX_SIDE = 1280
    private const val JPEG_QUALITY = 80

    /**
     * The photo at path (or, when that file is missing, at the uri: a file path when it has no
     * scheme, else a content uri), scaled down to at most MAX_SIDE pixels a side and encoded as
     * Base64 JPEG for the upload. Null when neither can be read.
     */
    fun getEncodedBitmap(context: Context, uri: String?, path: String?): String? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        decode(context, uri, path, bounds)
        var sampleSize = 1
        while (bounds.outWidth / (sampleSize * 2) >= MAX_SIDE || bounds.outHeight / (sampleSize * 2) >= MAX_SIDE) {
            sampleSize *= 2
        }
        var bitmap = decode(context, uri, path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            ?: return null
        val scale = MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height)
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    private fun decode(context: Context, uri: String?, path: String?, options: BitmapFactory.Options): Bitmap? {
        if (path != null && path.isNotEmpty() && File(path).exists()) {
            return BitmapFactory.decodeFile(path, options)
        }
        if (uri == null || uri.isEmpty()) return null
        val parsed = Uri.parse(uri)
        if (parsed.scheme == null) return BitmapFactory.decodeFile(uri, options)
        return context.contentResolver.openInputStream(parsed)?.use {
            BitmapFactory.decodeStream(it, null, options)
        }
    }

    /**
     * The rotation in degrees that the photo's EXIF orientation asks for; 0 when it has none.
     */
    fun getOrientation(context: Context, uri: Uri): Float {
        return try {
            val exif = context.contentResolver.openInputStream(uri)?.use { ExifInterface(it) }
            exif?.rotationDegrees?.toFloat() ?: 0f
        } catch (e: Exception) {
            0f
        }
    }

    /**
     * The file path behind a file or media-store uri, or null when it has none.
     */
    fun getRealPathFromUri(context: Context, uri: Uri): String? {
        if (uri.scheme == null || uri.scheme == "file") return uri.path
        return context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
            val column = it.getColumnIndex(MediaStore.Images.Media.DATA)
            if (column != -1 && it.moveToFirst()) it.getString(column) else null
        }
    }
}
