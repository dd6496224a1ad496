package info.obvobex.formslib.ui

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.io.Serializable

/**
 * A damage marked on a side of the vehicle, at x and y as fractions (0 to 1) of the side's picture.
 */
@Parcelize
data class DamageInfo(val x: Float, val y: Float) : Parcelable, Serializable
