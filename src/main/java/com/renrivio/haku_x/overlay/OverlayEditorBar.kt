/*
 * Builds the edit-mode toolbar as a FrameLayout holding two alternatives: the horizontal bar of
 * steppers and commands, and a small tab. setFolded keeps exactly one of them visible. Every
 * button forwards straight to the OnScreenController, and no click handler updates label text
 * itself. Instead, the controller's selection and layout callbacks call refresh(), which re-reads
 * the selected control's scale, opacity and visibility and rewrites the labels.
 */
package com.renrivio.haku_x.overlay

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.renrivio.haku_x.OnScreenController
import com.renrivio.haku_x.R

import kotlin.math.roundToInt

/**
 * Contextual editing toolbar shown over the overlay during edit mode: resize,
 * visibility and opacity steppers for the selected control, Reset/Cancel/Done,
 * and a fold button that collapses the bar into a small tab.
 */
class OverlayEditorBar(
    context: Context,
    private val controller: OnScreenController,
    private val onFinished: () -> Unit,
) : FrameLayout(context) {

    private val density = context.resources.displayMetrics.density
    /**
     * Converts dp to whole pixels with the screen density, rounding to nearest; at density 2.75,
     * dp(6) is 16.5, which rounds to 17.
     */
    private fun dp(v: Int) = (v * density).roundToInt()

    private val bar = LinearLayout(context)
    private val tab = TextView(context)

    private val title = label(bold = true)
    private val size = label()
    private val opacity = label()
    /**
     * Shrinks by 1/1.1 rather than 0.9 so the two factors are reciprocals: Larger then Smaller
     * multiplies by 1.1 × (1/1.1) = 1, whereas 1.1 × 0.9 would leave 0.99.
     */
    private val smaller = action(R.string.overlay_editor_smaller) { controller.resize(1f / 1.1f) }
    private val larger = action(R.string.overlay_editor_larger) { controller.resize(1.1f) }
    /**
     * Kept as a field because refresh() enables, dims and relabels it, and the first refresh()
     * overwrites this initial Hide label.
     */
    private val visibilityAction = action(R.string.overlay_editor_hide) {
        controller.toggleSelectedVisible()
    }

    init {
        bar.orientation = LinearLayout.HORIZONTAL
        bar.gravity = Gravity.CENTER_VERTICAL
        val pad = dp(6)
        bar.setPadding(pad * 2, pad, pad, pad)
        // Translucent amber halo beneath the solid panel with its amber rule.
        bar.background = LayerDrawable(arrayOf(
            GradientDrawable().apply {
                cornerRadius = dp(4).toFloat()
                setColor(Color.TRANSPARENT)
                setStroke(dp(4), EditorNoir.withAlpha(EditorNoir.AMBER, 50))
            },
            GradientDrawable().apply {
                cornerRadius = dp(4).toFloat()
                setColor(EditorNoir.PANEL)
                setStroke(dp(1), EditorNoir.AMBER)
            },
        ))
        bar.elevation = dp(6).toFloat()

        // Fixed widths for the title, size and opacity labels keep the stepper buttons from
        // shifting sideways when refresh() changes the text length.
        bar.addView(title, LinearLayout.LayoutParams(dp(104), ViewGroup.LayoutParams.WRAP_CONTENT))
        bar.addView(smaller)
        bar.addView(size, LinearLayout.LayoutParams(dp(76), ViewGroup.LayoutParams.WRAP_CONTENT))
        bar.addView(larger)
        bar.addView(visibilityAction)
        bar.addView(divider())
        // The opacity steppers reuse the Smaller/Larger labels and move opacity by 0.1 per tap;
        // refresh() never touches them, so they stay locals.
        bar.addView(action(R.string.overlay_editor_smaller) {
            controller.changeOpacity(-0.1f)
        })
        bar.addView(opacity, LinearLayout.LayoutParams(dp(112), ViewGroup.LayoutParams.WRAP_CONTENT))
        bar.addView(action(R.string.overlay_editor_larger) {
            controller.changeOpacity(0.1f)
        })
        bar.addView(divider())
        bar.addView(action(R.string.overlay_editor_reset) { controller.resetLayout() })
        bar.addView(action(R.string.overlay_editor_cancel) {
            controller.reloadLayout()
            onFinished()
        })
        bar.addView(action(R.string.overlay_editor_done, accent = true) {
            controller.saveLayout()
            onFinished()
        })
        bar.addView(divider())
        // Folding hides the whole bar and shows the tab, and contentDescription gives this button
        // its own spoken name.
        bar.addView(action(R.string.overlay_editor_fold) { setFolded(true) }.apply {
            contentDescription = context.getString(R.string.overlay_editor_fold_desc)
        })

        // The bar sits 12dp below the top centre, while the tab has no margin, so it touches the
        // top edge.
        addView(bar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
            .apply { topMargin = dp(12) })

        // Tab shown only while folded; tapping it expands the toolbar again.
        tab.setText(R.string.overlay_editor_tools)
        tab.setTextColor(EditorNoir.AMBER_SOFT)
        tab.setShadowLayer(dp(2).toFloat(), dp(1).toFloat(), dp(1).toFloat(), Color.BLACK)
        tab.textSize = 13f
        tab.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        tab.setPadding(dp(18), dp(4), dp(18), dp(8))
        tab.background = GradientDrawable().apply {
            val r = dp(4).toFloat()
            // cornerRadii takes x/y pairs for top-left, top-right, bottom-right and bottom-left,
            // so only the bottom corners are rounded and the tab looks attached to the screen's
            // top edge.
            cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, r, r, r, r)
            setColor(EditorNoir.PANEL_FOLDED)
            setStroke(dp(1), EditorNoir.AMBER)
        }
        tab.isClickable = true
        tab.setOnClickListener { setFolded(false) }
        tab.visibility = View.GONE
        addView(tab, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))

        // Both callbacks funnel into refresh(), and the direct call fills the labels before any
        // event arrives.
        controller.setOnSelectionChanged { refresh() }
        controller.setOnLayoutChanged { refresh() }
        refresh()
    }

    /**
     * With a control selected, size shows its own percent, or 100% if the controller returns null.
     * With none selected, a shared value such as 120 is shown with the "all" string, and null is
     * shown as mixed. Opacity follows the same three cases but falls back to 0.
     */
    private fun refresh() {
        val control = controller.selectedControl()
        title.text = control?.title ?: context.getString(R.string.overlay_editor_pick)
        val percent = controller.scalePercent()
        size.text = when {
            control != null -> "${percent ?: 100}%"
            percent != null -> context.getString(R.string.overlay_editor_size_all, percent)
            else -> context.getString(R.string.overlay_editor_size_mixed)
        }
        // The menu cannot be hidden, so the visibility action is disabled for it.
        visibilityAction.isEnabled = control != null && control != ControlId.MENU
        // Dims disabled to 35% alpha, because the text colour is a single int with no disabled
        // state.
        visibilityAction.alpha = if (visibilityAction.isEnabled) 1f else 0.35f
        visibilityAction.setText(
            if (controller.isSelectedVisible()) R.string.overlay_editor_hide
            else R.string.overlay_editor_show,
        )
        val opacityPercent = controller.opacityPercent()
        opacity.text = when {
            control != null -> context.getString(R.string.overlay_editor_opacity, opacityPercent ?: 0)
            opacityPercent != null -> context.getString(R.string.overlay_editor_opacity_all, opacityPercent)
            else -> context.getString(R.string.overlay_editor_opacity_mixed)
        }
    }

    /**
     * Allows up to two centred lines so long text wraps inside the fixed widths instead of
     * widening the bar.
     */
    private fun label(bold: Boolean = false) = TextView(context).apply {
        setTextColor(Color.WHITE)
        setShadowLayer(dp(2).toFloat(), dp(1).toFloat(), dp(1).toFloat(), Color.BLACK)
        textSize = 13f
        typeface = if (bold) Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) else Typeface.MONOSPACE
        gravity = Gravity.CENTER
        maxLines = 2
    }

    private fun action(textRes: Int, accent: Boolean = false, onClick: () -> Unit): TextView {
        return TextView(context).apply {
            setText(textRes)
            val ink = if (accent) ACCENT else EditorNoir.BONE
            setTextColor(ink)
            setShadowLayer(dp(2).toFloat(), dp(1).toFloat(), dp(1).toFloat(), Color.BLACK)
            textSize = 14f
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            gravity = Gravity.CENTER
            minWidth = dp(40)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            // The white rounded rectangle only masks the ripple to 3dp corners; null content
            // leaves the button unfilled until pressed.
            background = RippleDrawable(
                ColorStateList.valueOf(EditorNoir.withAlpha(ink, 90)),
                null,
                GradientDrawable().apply {
                    cornerRadius = dp(3).toFloat()
                    setColor(0xFFFFFFFF.toInt())
                },
            )
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }
    }

    /**
     * Sets both views together so exactly one of bar and tab is visible.
     */
    private fun setFolded(folded: Boolean) {
        bar.visibility = if (folded) View.GONE else View.VISIBLE
        tab.visibility = if (folded) View.VISIBLE else View.GONE
    }

    private fun divider() = View(context).apply {
        setBackgroundColor(EditorNoir.withAlpha(EditorNoir.BONE, 70))
        layoutParams = LinearLayout.LayoutParams(dp(1), dp(28)).apply {
            marginStart = dp(6)
            marginEnd = dp(6)
        }
    }

    companion object {
        private val ACCENT = EditorNoir.AMBER
    }
}
