/*
 * Draws small line-art icons on a Compose Canvas, sizing every shape from the shorter side of the
 * canvas so each icon keeps its proportions at any size. The enum picks one branch of a single
 * when-expression, and each branch builds that icon from paths, circles, ovals and lines placed at
 * fixed fractions of that side. Stroke width is also a fraction of the side, so lines thicken as
 * the icon grows.
 */
package com.renrivio.haku_x.mc3

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** The line-art icons that [Mc3IconView] draws. */
enum class Mc3Icon { PLAY, GEAR, GAMEPAD, MONITOR, EXIT, INFO, NET, BACK }

@Composable
fun Mc3IconView(icon: Mc3Icon, color: Color, modifier: Modifier = Modifier, size: Dp = 28.dp) {
    Canvas(modifier = modifier.size(size)) {
        // Using the shorter side keeps the shapes square; if constraints make the canvas
        // non-square, the icon occupies its top-left s by s area.
        val s = this.size.minDimension
        // For example, a 28-pixel canvas gives a stroke of about 2.4 pixels.
        val w = s * 0.085f
        val stroke = Stroke(width = w, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Round-capped line in the icon color
        fun line(a: Offset, b: Offset, width: Float = w) =
            drawLine(color, a, b, strokeWidth = width, cap = StrokeCap.Round)

        when (icon) {
            Mc3Icon.PLAY -> {
                val p = Path().apply {
                    moveTo(s * 0.22f, s * 0.14f)
                    lineTo(s * 0.86f, s * 0.5f)
                    lineTo(s * 0.22f, s * 0.86f)
                    close()
                }
                drawPath(p, color, style = stroke)
            }
            Mc3Icon.GEAR -> {
                val c = Offset(s / 2f, s / 2f)
                drawCircle(color, s * 0.26f, c, style = stroke)
                drawCircle(color, s * 0.09f, c)
                // Eight teeth, one every PI/4 radians (45 degrees); because y grows downward, i =
                // 2 points straight down.
                for (i in 0 until 8) {
                    val a = i * PI.toFloat() / 4f
                    val p1 = Offset(c.x + cos(a) * s * 0.33f, c.y + sin(a) * s * 0.33f)
                    // Each tooth runs radially from 0.33 to 0.46 of the side, outside the 0.26
                    // ring, and keeps the default cap, so its ends are flat.
                    val p2 = Offset(c.x + cos(a) * s * 0.46f, c.y + sin(a) * s * 0.46f)
                    drawLine(color, p1, p2, strokeWidth = w * 1.7f)
                }
            }
            Mc3Icon.GAMEPAD -> {
                // The body is filled, and its corner radius of 0.22 against a height of 0.5 makes
                // the ends almost round.
                drawRoundRect(color, Offset(s * 0.05f, s * 0.26f), Size(s * 0.9f, s * 0.5f), CornerRadius(s * 0.22f, s * 0.22f))
                // The cross and the two buttons use Mc3Colors.night instead of the color
                // parameter, so they stay the same whatever color is passed in.
                drawLine(Mc3Colors.night, Offset(s * 0.18f, s * 0.5f), Offset(s * 0.42f, s * 0.5f), strokeWidth = w)
                drawLine(Mc3Colors.night, Offset(s * 0.3f, s * 0.38f), Offset(s * 0.3f, s * 0.62f), strokeWidth = w)
                drawCircle(Mc3Colors.night, s * 0.05f, Offset(s * 0.68f, s * 0.44f))
                drawCircle(Mc3Colors.night, s * 0.05f, Offset(s * 0.8f, s * 0.56f))
            }
            Mc3Icon.MONITOR -> {
                drawRoundRect(color, Offset(s * 0.06f, s * 0.14f), Size(s * 0.88f, s * 0.54f), CornerRadius(s * 0.07f, s * 0.07f))
                // The stand starts at 0.68, the bottom edge of the screen (0.14 + 0.54), so it
                // meets the screen with no gap.
                drawLine(color, Offset(s * 0.5f, s * 0.68f), Offset(s * 0.5f, s * 0.84f), strokeWidth = w * 1.4f)
                line(Offset(s * 0.28f, s * 0.86f), Offset(s * 0.72f, s * 0.86f), w * 1.4f)
            }
            Mc3Icon.EXIT -> {
                // door frame
                val door = Path().apply {
                    moveTo(s * 0.46f, s * 0.14f)
                    lineTo(s * 0.14f, s * 0.14f)
                    lineTo(s * 0.14f, s * 0.86f)
                    lineTo(s * 0.46f, s * 0.86f)
                }
                drawPath(door, color, style = stroke)
                // arrow out
                line(Offset(s * 0.38f, s * 0.5f), Offset(s * 0.88f, s * 0.5f))
                val head = Path().apply {
                    // The tip at 0.9 sits just past the shaft end at 0.88, so the rounded join
                    // covers the shaft's cap.
                    moveTo(s * 0.7f, s * 0.3f)
                    lineTo(s * 0.9f, s * 0.5f)
                    lineTo(s * 0.7f, s * 0.7f)
                }
                drawPath(head, color, style = stroke)
            }
            Mc3Icon.INFO -> {
                val c = Offset(s * 0.5f, s * 0.5f)
                drawCircle(color, s * 0.4f, c, style = stroke)
                // The dot's radius follows the stroke width rather than the side, so it stays
                // about as thick as the outline.
                drawCircle(color, w * 0.75f, Offset(s * 0.5f, s * 0.31f))
                line(Offset(s * 0.5f, s * 0.44f), Offset(s * 0.5f, s * 0.7f), w * 1.3f)
            }
            Mc3Icon.NET -> {
                val c = Offset(s / 2f, s / 2f)
                drawCircle(color, s * 0.4f, c, style = stroke)
                // The oval spans 0.1 to 0.9 vertically, matching the circle's radius of 0.4 around
                // the centre, so it touches the circle at top and bottom.
                drawOval(color, Offset(s * 0.3f, s * 0.1f), Size(s * 0.4f, s * 0.8f), style = stroke)
                drawLine(color, Offset(s * 0.1f, s * 0.5f), Offset(s * 0.9f, s * 0.5f), strokeWidth = w, cap = StrokeCap.Round)
            }
            Mc3Icon.BACK -> {
                // The shaft runs right to left, ending at 0.18, just inside the arrowhead tip at
                // 0.16.
                line(Offset(s * 0.86f, s * 0.5f), Offset(s * 0.18f, s * 0.5f))
                val head = Path().apply {
                    moveTo(s * 0.4f, s * 0.26f)
                    lineTo(s * 0.16f, s * 0.5f)
                    lineTo(s * 0.4f, s * 0.74f)
                }
                drawPath(head, color, style = stroke)
            }
        }
    }
}
