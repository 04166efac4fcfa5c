/*
 * Saves and restores each control's position, radius, visibility and opacity as JSON in the app's
 * files directory. Positions are stored as fractions, x of the width and y and radius of the
 * height, so a layout saved on one screen size scales to another. load() starts from defaults()
 * and overwrites only the controls and keys the file provides, while save() writes version 4, the
 * lowest version load() accepts.
 */
package com.renrivio.haku_x.overlay

import android.content.Context

import java.io.File

import org.json.JSONObject

/**
 * Persists overlay geometry as fractions of the screen width/height, plus
 * per-control visibility and opacity. Files older than version 4, missing
 * controls and read failures fall back to defaults.
 */
object OverlayStore {
    fun load(context: Context, w: Float, h: Float): OverlayLayout {
        val data = defaults(w, h)
        val file = File(context.filesDir, FILE_NAME)
        if (!file.isFile) return data
        return try {
            val root = JSONObject(file.readText())
            if (root.optInt("version", 1) < 4) return data // older formats load as defaults
            val controls = root.optJSONObject("controls") ?: return data
            for (id in ControlId.entries) {
                val item = controls.optJSONObject(id.name) ?: continue
                val spec = data.get(id)
                // With w = 2400 and h = 1080, stored x 0.5, y 0.9 and r 0.06 become cx 1200, cy
                // 972 and radius 64.8, with the radius clamped to [27, 378]. A missing key falls
                // back to the default's own fraction, leaving that value unchanged.
                val cx = (item.optDouble("x", (spec.cx / w).toDouble()).toFloat() * w).coerceIn(0f, w)
                val cy = (item.optDouble("y", (spec.cy / h).toDouble()).toFloat() * h).coerceIn(0f, h)
                val r = (item.optDouble("r", (spec.radius / h).toDouble()).toFloat() * h)
                    .coerceIn(minRadius(h), maxRadius(h))
                spec.cx = cx
                spec.cy = cy
                spec.radius = r
                // The menu always loads visible.
                spec.visible = id == ControlId.MENU || item.optBoolean("v", true)
                // Missing opacity becomes 0.6, and every value is clamped to 0.1–1.0, so a control
                // never loads fully transparent.
                spec.opacity = item.optDouble("o", 0.6)
                    .toFloat()
                    .coerceIn(0.1f, 1.0f)
            }
            data
        } catch (e: Exception) {
            // Returns fresh defaults rather than data, because an exception may stop the loop
            // after some specs were already overwritten.
            defaults(w, h)
        }
    }

    fun save(context: Context, layout: OverlayLayout, w: Float, h: Float) {
        val controls = JSONObject()
        for ((id, spec) in layout.controls) {
            controls.put(id.name, JSONObject().apply {
                put("x", spec.cx / w)
                put("y", spec.cy / h)
                put("r", spec.radius / h)
                put("v", spec.visible)
                put("o", spec.opacity.toDouble())
            })
        }
        val root = JSONObject().apply {
            put("version", 4)
            put("controls", controls)
        }
        val file = File(context.filesDir, FILE_NAME)
        // Writing to a .tmp file and renaming it over the real one means an interrupted write
        // leaves the previous file intact.
        val tmp = File(context.filesDir, "$FILE_NAME.tmp")
        tmp.writeText(root.toString())
        tmp.renameTo(file)
    }

    // Radius limits as fractions of the layout height.
    fun minRadius(h: Float) = 0.025f * h

    fun maxRadius(h: Float) = 0.350f * h

    /**
     * Offsets are multiples of h, with right-side controls measured back from w, so sizes follow
     * the screen height and the right cluster stays anchored to the right edge. For h = 1080 and w
     * = 2400, Y sits at cx ≈ 2110 and cy ≈ 556. The LinkedHashMap keeps insertion order for
     * save().
     */
    fun defaults(w: Float, h: Float): OverlayLayout {
        val controls = LinkedHashMap<ControlId, ControlSpec>()
        fun put(id: ControlId, x: Float, y: Float, r: Float) {
            controls[id] = ControlSpec(id, x, y, r)
        }

        // Face buttons.
        val face = 0.0580f * h
        put(ControlId.Y, w - 0.2685f * h, 0.5150f * h, face)
        put(ControlId.X, w - 0.3320f * h, 0.9130f * h, face)
        put(ControlId.B, w - 0.3620f * h, 0.3390f * h, face)
        put(ControlId.A, w - 0.1194f * h, 0.6065f * h, face)
        // Black and white buttons.
        val gem = 0.045f * h
        put(ControlId.BLACK, w - 0.522f * h, 0.389f * h, gem)
        put(ControlId.WHITE, w - 0.2074f * h, 0.2100f * h, gem)
        put(ControlId.LEFT_STICK, 0.3f * h, h * 0.70f, 0.139f * h)
        put(ControlId.RIGHT_STICK, w - 0.45f * h, h * 0.70f, 0.150f * h)
        put(ControlId.DPAD, h * 0.20f, 0.359f * h, 0.095f * h)
        put(ControlId.LEFT_STICK_CLICK, w - 0.107f * h, 0.818f * h, 0.083f * h)
        put(ControlId.RIGHT_STICK_CLICK, w - 0.122f * h, 0.405f * h, 0.087f * h)
        // Menu centred at the bottom, with back and start on either side.
        val pill = 0.046f * h
        put(ControlId.MENU, w / 2f, h * 0.90f, 0.060f * h)
        put(ControlId.BACK, w / 2f - h * 0.20f, h * 0.90f, pill)
        put(ControlId.START, w / 2f + h * 0.20f, h * 0.90f, pill)
        put(ControlId.LEFT_TRIGGER, h * 0.1296f, 0.1296f * h, 0.0713f * h)
        put(ControlId.RIGHT_TRIGGER, w - 0.461f * h, 0.5667f * h, 0.084f * h)
        return OverlayLayout(controls)
    }

    private const val FILE_NAME = "overlay_layout.json"
}
