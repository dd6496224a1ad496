/*
 * Draws a side picture with a filled dot for each damage given to setDamages, placing each by its
 * fractions of the view's size.
 */
package info.obvobex.formslib.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import info.obvobex.formslib.R

/**
 * A picture of one side of the vehicle with a dot on each damage marked on it.
 */
class VehicleSideThumbnailView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private var damages: List<DamageInfo> = emptyList()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.vehicle_damage_mark)
    }

    fun setDamages(damages: List<DamageInfo>) {
        this.damages = damages
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Six density-independent pixels, scaled to the screen's density.
        val radius = 6 * resources.displayMetrics.density
        // A damage at x 0.5 on a view 200 pixels wide is drawn at 100.
        damages.forEach { canvas.drawCircle(it.x * width, it.y * height, radius, paint) }
    }
}
