package com.renrivio.haku_x.overlay

/** Static layout facts — independent of the current input state. */
class ControlSpec(
    val id: ControlId,
    var cx: Float,
    var cy: Float,
    var radius: Float,
    var visible: Boolean = true,
    var opacity: Float = 0.6f,
)
