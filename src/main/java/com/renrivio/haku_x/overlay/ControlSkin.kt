package com.renrivio.haku_x.overlay

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min

/**
 * Controller pictures packaged with the app.
 *
 *  - Files live in res/raw: idle + pressed for each button / stick base and knob. Names like
 *    mc3_btn_a, mc3_joystick_knob_pressed.
 *  - Art is decoded once on a background thread into size-capped bitmaps, then drawn directly
 *    on the overlay canvas with reusable src/dst rects — no per-frame allocation.
 *  - Pictures are optional: whenever a picture is missing (or a decode fails) draw() answers
 *    false so the caller can fall back to its own look.
 */
object ControlSkin {
    private val images = ConcurrentHashMap<String, Bitmap>()
    @Volatile private var loaded = false
    private val lock = Any()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    // Rects are reused every frame to avoid allocation while drawing.
    private val src = Rect()
    private val dst = RectF()

    /** Kick off one background decode; [done] fires once the raws have been looked at. */
    fun load(context: Context, done: () -> Unit) {
        // Fast path: when loading has already finished, [done] runs at once on the caller's
        // thread. Otherwise it runs on the background thread.
        if (loaded) { done(); return }
        val app = context.applicationContext
        Thread({
            synchronized(lock) {
                // Checked again under the lock, so concurrent calls decode only once. Later
                // callers wait for the first decode, then just fire [done].
                if (!loaded) {
                    try { read(app) } catch (e: Exception) {
                        Log.w("hakuX-skin", "control pictures could not be read", e)
                    }
                    // Set even when reading failed, so a failed read is never retried. draw() then
                    // returns false for every picture that is missing.
                    loaded = true
                }
            }
            done()
        }, "mc3-control-skin").start()
    }

    fun read(context: Context) {
        val res = context.resources
        val names = ControlId.entries.mapNotNull { nameOf(it) } +
            "mc3_joystick_base" + "mc3_joystick_knob"
        // Each base name is tried twice, plain and with "_pressed", so a control can have idle art
        // only, or both.
        for (base in names) for (name in listOf(base, "${base}_pressed")) {
            // R class lookups don't exist for generated names — getIdentifier is the way.
            val resId = res.getIdentifier(name, "raw", context.packageName)
            // getIdentifier answers 0 when no raw resource has that name. The missing picture is
            // skipped.
            if (resId == 0) continue
            decode(res, resId, name)?.let { images[name] = it }
        }
    }

    /** File base name for a control; null = that control has no picture. */
    fun nameOf(id: ControlId): String? = when (id) {
        ControlId.LEFT_TRIGGER  -> "mc3_btn_lt"
        ControlId.RIGHT_TRIGGER -> "mc3_btn_rt"
        ControlId.LEFT_STICK, ControlId.RIGHT_STICK -> null // drawn as joystick base/knob
        ControlId.X -> "mc3_btn_x"
        ControlId.Y -> "mc3_btn_y"
        ControlId.A -> "mc3_btn_a"
        ControlId.B -> "mc3_btn_b"
        ControlId.LEFT_STICK_CLICK  -> "mc3_btn_ls"
        ControlId.RIGHT_STICK_CLICK -> "mc3_btn_rs"
        ControlId.DPAD  -> "mc3_dpad"
        ControlId.BACK  -> "mc3_btn_back"
        ControlId.START -> "mc3_btn_start"
        ControlId.WHITE -> "mc3_btn_white"
        ControlId.BLACK -> "mc3_btn_black"
        ControlId.MENU  -> "mc3_btn_menu"
    }

    /** Decode with power-of-two subsampling so big originals never sit in memory whole. */
    fun decode(res: Resources, id: Int, name: String): Bitmap? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        res.openRawResource(id).use { BitmapFactory.decodeStream(it, null, bounds) }
        // Data that is not a readable image leaves non-positive bounds, and that counts as no
        // picture.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) null else {
            var sample = 1
            // Integer halving until the longest edge fits MAX_SIDE. For a 1500 px edge: 1500 and
            // 750 are too big, so sample = 4 and the result is 375 px.
            while (max(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            res.openRawResource(id).use { BitmapFactory.decodeStream(it, null, opts) }
        }
    } catch (e: Exception) {
        Log.w("hakuX-skin", "picture $name could not be loaded", e); null
    } catch (e: OutOfMemoryError) {
        Log.w("hakuX-skin", "picture $name: out of memory", e); null
    }

    /**
     * Draw [s] from its picture, centred on (s.cx, s.cy). `kx/ky` scale the stick knob's
     * offset by its travel range. Returns false when no picture exists.
     */
    fun draw(c: Canvas, s: ControlSpec, pressed: Boolean, kx: Float, ky: Float): Boolean {
        // Stays empty until load() has decoded something, so callers fall back to their own look
        // meanwhile.
        if (images.isEmpty()) return false
        val baseR = s.radius

        if (s.id.kind == ControlKind.STICK) {
            val base = images["mc3_joystick_base"] ?: return false
            val knob = images["mc3_joystick_knob"] ?: return false
            fit(c, base, s.cx, s.cy, baseR, baseR)
            val knobR = baseR * KNOB_FRACTION
            // With radius 100, the knob radius is 58 and travel is 100 − 43.5 = 56.5. kx = 1 moves
            // the knob 56.5 right, and the knob is drawn with a half-size of 63.8.
            val travel = baseR - knobR * 0.75f
            fit(
                c, if (pressed) images["mc3_joystick_knob_pressed"] ?: knob else knob,
                s.cx + kx * travel, s.cy + ky * travel, knobR * 1.1f, knobR * 1.1f,
            )
            return true
        }

        val name = nameOf(s.id) ?: return false
        val twin = if (pressed) images["${name}_pressed"] else null
        val img = twin ?: images[name] ?: return false
        // Idle art shrinks slightly when pressed and there is no drawn pressed variant.
        val inflate = if (pressed && twin == null) 0.94f else 1f

        val (hw, hh) = halfSize(s.id.kind, baseR)
        fit(c, img, s.cx, s.cy, hw * inflate, hh * inflate)
        return true
    }

    /**
     * Target half-extents: triggers are wide-short boxes, pills are wide, the D-pad fills its
     * square and everything else is a disc.
     */
    fun halfSize(kind: ControlKind, r: Float): Pair<Float, Float> = when (kind) {
        ControlKind.TRIGGER -> r * 1.05f to r * 0.82f
        ControlKind.PILL    -> r * 1.65f to r * 0.83f
        ControlKind.DPAD    -> r to r
        else                -> r * DISC_WIDTH to r * DISC_HEIGHT
    }

    /** Centre-crop-free "fit inside the box, keep aspect" draw of [img] into a box at (cx, cy). */
    fun fit(c: Canvas, img: Bitmap, cx: Float, cy: Float, hw: Float, hh: Float) {
        val iw = img.width.toFloat()
        val ih = img.height.toFloat()
        // The smaller ratio keeps the aspect ratio. A 512×256 picture in a 100×100 box gets scale
        // 0.195 and is drawn 100×50, centred.
        val scale = min(hw * 2f / iw, hh * 2f / ih)
        val w = iw * scale
        val h = ih * scale
        // src and dst are shared fields, so draw() is meant to be called from one thread at a
        // time.
        src.set(0, 0, img.width, img.height)
        dst.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f)
        c.drawBitmap(img, src, dst, paint)
    }

    /** Longest picture edge kept in memory. */
    private const val MAX_SIDE = 512

    /** Button discs are drawn slightly larger than their radius. */
    private const val DISC_WIDTH = 1.13f
    private const val DISC_HEIGHT = 1.13f

    /** Knob size as a fraction of the stick radius. */
    private const val KNOB_FRACTION = 0.58f
}
