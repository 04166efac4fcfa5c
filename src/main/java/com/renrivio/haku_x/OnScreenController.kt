/*
 * An editable View over the overlay layout. onSizeChanged loads the saved layout and the defaults
 * for the view's size. Touches select and drag controls, and the public steppers change the
 * targets in place. Every edit goes through changed(), which redraws and calls the layout
 * listener, while a new selection calls the selection listener, so a host bar can refresh its
 * readouts. Until a non-zero size arrives, queries return null or defaults and edits do nothing.
 * Edits stay in memory until saveLayout writes them.
 */
package com.renrivio.haku_x

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import com.renrivio.haku_x.overlay.ControlId
import com.renrivio.haku_x.overlay.ControlSkin
import com.renrivio.haku_x.overlay.ControlSpec
import com.renrivio.haku_x.overlay.EditorNoir
import com.renrivio.haku_x.overlay.OverlayLayout
import com.renrivio.haku_x.overlay.OverlayStore
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The on-screen controls in edit mode: loads the saved layout at its size, draws each control from
 * its picture (or a plain shape with its title where there is none), and lets a touch pick a
 * control and drag it. The steppers act on the selected control, or on all while none is.
 */
class OnScreenController(context: Context) : View(context) {
    private var layout: OverlayLayout? = null
    /**
     * Set in the same step as layout, and before it, so it is non-null whenever layout is; this is
     * what lets scalePercent use !!.
     */
    private var defaults: OverlayLayout? = null
    /**
     * Stays after the finger lifts; held lasts only from a down on a control until up or cancel.
     */
    private var selected: ControlId? = null
    private var held: ControlId? = null
    /**
     * The offset from the touch point to the control's centre at the down, so a drag does not snap
     * the centre to the finger: with the centre at 100 and a touch at 110 the offset is 10, and a
     * move to 150 puts the centre at 140.
     */
    private var grabX = 0f
    private var grabY = 0f
    private var onSelectionChanged: () -> Unit = {}
    private var onLayoutChanged: () -> Unit = {}
    private val density = resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = EditorNoir.AMBER
        strokeWidth = 2.5f * density
    }

    init {
        // postInvalidate works from any thread, so the callback may arrive from wherever the skins
        // finish loading.
        ControlSkin.load(context) { postInvalidate() }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (w == 0 || h == 0) return
        defaults = OverlayStore.defaults(w.toFloat(), h.toFloat())
        // Every non-zero size change loads the saved layout afresh for that size, replacing edits
        // not yet saved.
        layout = OverlayStore.load(context, w.toFloat(), h.toFloat())
        onLayoutChanged()
    }

    fun selectedControl(): ControlId? = selected

    /** Size against the default size, in percent: the selected control's, else the one all share. */
    fun scalePercent(): Int? = percent { s -> s.radius / defaults!!.get(s.id).radius }

    fun opacityPercent(): Int? = percent { s -> s.opacity }

    /** Null while the controls differ (mixed) or before the layout is loaded. */
    private fun percent(of: (ControlSpec) -> Float): Int? {
        val l = layout ?: return null
        // With a selection, only that control counts: a radius of 60 against a default of 40 reads
        // 150.
        selected?.let { return (of(l.get(it)) * 100).roundToInt() }
        // Values are rounded before comparing: opacities 0.8, 0.8 and 0.6 give 80 and 60, so null,
        // while 0.801 and 0.799 both give 80.
        return l.controls.values.map { (of(it) * 100).roundToInt() }.distinct().singleOrNull()
    }

    fun isSelectedVisible(): Boolean = selected?.let { layout?.get(it)?.visible } ?: true

    /** The selected control, else all of them. */
    private fun targets(): Collection<ControlSpec> {
        val l = layout ?: return emptyList()
        return selected?.let { listOf(l.get(it)) } ?: l.controls.values
    }

    fun resize(factor: Float) {
        val h = height.toFloat()
        // Clamped to limits taken from the view height: a radius of 50 times 1.1 becomes 55 only
        // if that lies within them.
        for (s in targets()) s.radius = (s.radius * factor).coerceIn(OverlayStore.minRadius(h), OverlayStore.maxRadius(h))
        changed()
    }

    fun changeOpacity(delta: Float) {
        // 0.15 minus 0.1 stops at 0.1, so a shown control never fades out entirely.
        for (s in targets()) s.opacity = (s.opacity + delta).coerceIn(0.1f, 1.0f)
        changed()
    }

    /** The menu is never hidden: it is the way out of a game. */
    fun toggleSelectedVisible() {
        val id = selected ?: return
        if (id == ControlId.MENU) return
        layout?.get(id)?.let { it.visible = !it.visible }
        changed()
    }

    fun resetLayout() {
        if (layout == null) return
        // Replaces the layout in memory only; nothing is written until saveLayout.
        layout = OverlayStore.defaults(width.toFloat(), height.toFloat())
        changed()
    }

    /** Back to the saved layout, dropping unsaved edits. */
    fun reloadLayout() {
        if (layout == null) return
        layout = OverlayStore.load(context, width.toFloat(), height.toFloat())
        changed()
    }

    fun saveLayout() {
        layout?.let { OverlayStore.save(context, it, width.toFloat(), height.toFloat()) }
    }

    fun setOnSelectionChanged(listener: () -> Unit) {
        onSelectionChanged = listener
    }

    fun setOnLayoutChanged(listener: () -> Unit) {
        onLayoutChanged = listener
    }

    private fun changed() {
        invalidate()
        onLayoutChanged()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Before the layout is loaded, touches are not consumed; afterwards every event is, so
        // moves and ups keep arriving.
        val l = layout ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The last drawn is on top, so it is hit first. Empty space selects none.
                val hit = l.controls.values.lastOrNull { hits(it, event.x, event.y) }
                held = hit?.id
                if (hit != null) {
                    grabX = event.x - hit.cx
                    grabY = event.y - hit.cy
                }
                // Fires only on a real change, including a change to no selection.
                if (selected != hit?.id) {
                    selected = hit?.id
                    onSelectionChanged()
                }
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> held?.let {
                val s = l.get(it)
                // Only the centre is kept inside the view, so a control may hang over an edge by
                // up to its half-size.
                s.cx = (event.x - grabX).coerceIn(0f, width.toFloat())
                s.cy = (event.y - grabY).coerceIn(0f, height.toFloat())
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                held = null
                invalidate()
            }
        }
        return true
    }

    private fun hits(s: ControlSpec, x: Float, y: Float): Boolean {
        // A rectangle test on the skin's half-size, also for round controls.
        val (hw, hh) = ControlSkin.halfSize(s.id.kind, s.radius)
        return abs(x - s.cx) <= hw && abs(y - s.cy) <= hh
    }

    override fun onDraw(canvas: Canvas) {
        val l = layout ?: return
        for (s in l.controls.values) {
            val (hw, hh) = ControlSkin.halfSize(s.id.kind, s.radius)
            // Hidden controls stay faint, so they can still be picked and shown again.
            val alpha = if (s.visible) s.opacity else HIDDEN_ALPHA
            // The layer spans the control plus one pixel on each side; an opacity of 0.5 becomes
            // alpha 128, and a hidden control gets 51.
            canvas.saveLayerAlpha(s.cx - hw - 1, s.cy - hh - 1, s.cx + hw + 1, s.cy + hh + 1, (alpha * 255).roundToInt())
            val pressed = s.id == held
            if (!ControlSkin.draw(canvas, s, pressed, 0f, 0f)) drawPlain(canvas, s, pressed, hw, hh)
            canvas.restore()
            // Drawn after restore, so the ring keeps full opacity even on a faded or hidden
            // control.
            if (s.id == selected) {
                val pad = 4 * density
                canvas.drawRoundRect(s.cx - hw - pad, s.cy - hh - pad, s.cx + hw + pad, s.cy + hh + pad, pad, pad, ring)
            }
        }
    }

    /** The controller's own look: a rounded shape with the control's title. */
    private fun drawPlain(canvas: Canvas, s: ControlSpec, pressed: Boolean, hw: Float, hh: Float) {
        fill.color = if (pressed) PLAIN_PRESSED else PLAIN_IDLE
        // Taking the shorter half-size as the corner radius gives fully rounded ends; with r at 40
        // the text size is 24.
        val r = min(hw, hh)
        canvas.drawRoundRect(s.cx - hw, s.cy - hh, s.cx + hw, s.cy + hh, r, r, fill)
        label.textSize = r * 0.6f
        // Ascent is negative, so subtracting half of descent plus ascent centres the text
        // vertically on cy.
        canvas.drawText(s.id.title, s.cx, s.cy - (label.descent() + label.ascent()) / 2f, label)
    }

    private companion object {
        const val HIDDEN_ALPHA = 0.2f
        const val PLAIN_IDLE = 0xFF3A4A66.toInt()
        const val PLAIN_PRESSED = 0xFF8CA0C8.toInt()
    }
}
