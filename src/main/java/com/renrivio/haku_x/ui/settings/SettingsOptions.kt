package com.renrivio.haku_x.ui.settings

/** Screen formats offered on the Advanced page. */
val FORMATS = listOf("normal", "letterbox", "widescreen")

/** Render scales (times native) offered on the Graphics page. */
val SCALES = listOf(1, 2, 3, 4)

/** Upscale filters offered on the Graphics page. */
val UPSCALERS = listOf("bilinear", "sgsr")
