package com.renrivio.haku_x.overlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.max

/**
 * A framed screen: a blue sheet fading up from the bottom, a dark vignette around the edges,
 * faint horizontal scan lines over the whole sheet, a frame with chamfered top-left and
 * bottom-right corners and tick marks at those corners.
 *
 * Rendered once into a bitmap cache (rebuilt only when bounds change).
 */
class HaloFrameDrawable : Drawable() {
    private var cache: Bitmap? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var alphaValue = 255

    override fun onBoundsChange(bounds: Rect) {
        // The old cache is freed when bounds change, and the next draw() renders one at the new
        // size.
        cache?.recycle()
        cache = null
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        // Views under 8 px draw nothing and cache nothing. This also keeps the scan-line step
        // above zero, so the loop ends.
        if (b.width() < 8 || b.height() < 8) return
        val frame = cache ?: render(b.width(), b.height()).also { cache = it }
        paint.alpha = alphaValue
        // The cache was rendered at exactly the bounds size, so it draws 1:1.
        canvas.drawBitmap(frame, null, b, paint)
    }

    private fun render(w: Int, h: Int): Bitmap {
        val frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(frame)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val fw = w.toFloat()
        val fh = h.toFloat()
        // Sizes scale with the shorter side, so a 1080×1920 view gets a 37.8 px line step, 21.6
        // inset, 64.8 cut and 75.6 arm.
        val unit = minOf(w, h).toFloat()

        // Gradient fill strongest at the bottom, fading out toward the top.
        p.shader = LinearGradient(
            0f, fh, 0f, fh * 0.35f,
            0x552EA8FF, 0x002EA8FF, Shader.TileMode.CLAMP,
        )
        c.drawRect(0f, 0f, fw, fh, p)
        // Dark vignette: strongest at the edges, gone toward the centre.
        p.shader = RadialGradient(
            fw / 2f, fh / 2f, max(w, h) * 0.72f,
            intArrayOf(0x00000000, 0x00000000, 0x88010510.toInt()),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP,
        )
        c.drawRect(0f, 0f, fw, fh, p)
        // Cleared so the strokes below use their plain colour, not the gradient.
        p.shader = null

        // Faint horizontal scan lines over everything.
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1f
        p.color = 0x143C9BFF
        val step = unit * 0.035f
        var y = 0f
        while (y < fh) {
            c.drawLine(0f, y, fw, y, p)
            y += step
        }

        // Frame rectangle with chamfered top-left and bottom-right corners.
        val inset = unit * 0.02f
        val cut = unit * 0.06f
        val rect = Path().apply {
            moveTo(inset + cut, inset)
            lineTo(fw - inset, inset)
            lineTo(fw - inset, fh - inset - cut)
            lineTo(fw - inset - cut, fh - inset)
            lineTo(inset, fh - inset)
            lineTo(inset, inset + cut)
            close()
        }
        // The floor keeps the frame visible on small views.
        p.strokeWidth = max(1.5f, unit * 0.004f)
        p.color = 0x995CC8FF.toInt()
        c.drawPath(rect, p)

        // Bright tick marks running out from both ends of each chamfer.
        p.strokeWidth = max(3f, unit * 0.008f)
        p.strokeCap = Paint.Cap.SQUARE
        p.color = 0xFFAEE6FF.toInt()
        val arm = unit * 0.07f
        c.drawLine(inset + cut, inset, inset + cut + arm, inset, p)          // top-left chamfer
        c.drawLine(inset, inset + cut, inset, inset + cut + arm, p)
        c.drawLine(fw - inset - cut, fh - inset, fw - inset - cut - arm, fh - inset, p) // bottom-right
        c.drawLine(fw - inset, fh - inset - cut, fw - inset, fh - inset - cut - arm, p)
        return frame
    }

    override fun setAlpha(alpha: Int) {
        // Alpha is applied when the cached bitmap is drawn, so changing it never re-renders the
        // frame.
        alphaValue = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
