/*
 * A drawing pad that builds the stroke being drawn in path while the finger moves, and on lift
 * flattens it into bitmap through getSignatureBitmap before clearing path. onDraw paints the
 * stored bitmap first and the live path over it, so the pad shows every finished stroke plus the
 * current one. setBitmap restores an earlier drawing, and clearCanvas drops both bitmap and path.
 */
package info.obvobex.formslib.signatureView

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A pad for drawing a signature with a finger. Each finished stroke is kept in a bitmap.
 */
class SignatureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        // Four density-independent pixels, the same thickness on every screen.
        strokeWidth = 4 * resources.displayMetrics.density
    }
    private val path = Path()
    private var bitmap: Bitmap? = null
    /**
     * When false, touches are ignored and the drawing stays as it is.
     */
    private var signatureEnabled = true
    private var callbacks: SignatureCallbacks? = null

    fun setSignatureCallbacks(callbacks: SignatureCallbacks) {
        this.callbacks = callbacks
    }

    fun setEnableSignature(enable: Boolean) {
        signatureEnabled = enable
    }

    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        invalidate()
    }

    fun clearCanvas() {
        path.reset()
        bitmap = null
        invalidate()
    }

    /**
     * The drawing on a white background, the size of the view.
     */
    fun getSignatureBitmap(): Bitmap {
        // Bitmap.createBitmap throws on a zero size, which width and height are before layout.
        val result = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawColor(Color.WHITE)
        bitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        canvas.drawPath(path, paint)
        return result
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        bitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        canvas.drawPath(path, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false on ACTION_DOWN means the view gets no further events of that gesture.
        if (!signatureEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                path.moveTo(event.x, event.y)
                callbacks?.onSignatureStarted()
            }
            MotionEvent.ACTION_MOVE -> path.lineTo(event.x, event.y)
            MotionEvent.ACTION_UP -> {
                path.lineTo(event.x, event.y)
                // The flattened bitmap has a white background, so from the first stroke on it
                // covers the view's own background.
                bitmap = getSignatureBitmap()
                path.reset()
                callbacks?.onSignatureFinished()
            }
        }
        invalidate()
        // Consuming ACTION_DOWN is what lets MOVE and UP arrive.
        return true
    }
}
