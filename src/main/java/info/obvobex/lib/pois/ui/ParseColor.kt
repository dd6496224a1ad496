package info.obvobex.lib.pois.ui

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Parses a colour such as "#RRGGBB"; a null or unreadable value gives the colour resource [default].
 */
fun parseColor(color: String?, context: Context, @ColorRes default: Int): Int {
    if (color != null) {
        try {
            return Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
        }
    }
    return ContextCompat.getColor(context, default)
}
