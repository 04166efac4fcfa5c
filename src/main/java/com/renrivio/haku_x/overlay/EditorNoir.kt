/*
 * ARGB colour constants for the editor, plus withAlpha, which swaps the top byte: 0xFF102030 with
 * alpha 0x80 gives 0x80102030.
 */
package com.renrivio.haku_x.overlay

/** The overlay editor's palette: amber on near-black panels, bone-white text. */
object EditorNoir {
    const val AMBER = 0xFFFFB020.toInt()
    const val AMBER_SOFT = 0xFFFFD98A.toInt()
    const val PANEL = 0xF0141210.toInt()
    const val PANEL_FOLDED = 0xD0141210.toInt()
    const val BONE = 0xFFEDE6D6.toInt()

    /** [color] with its alpha replaced by [alpha] (0–255). */
    fun withAlpha(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha shl 24)
}
