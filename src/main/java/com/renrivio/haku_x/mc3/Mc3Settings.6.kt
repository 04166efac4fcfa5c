package com.renrivio.haku_x.mc3

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Only the top-right corner is cut, by 10dp. The row clips, fills and borders with this one shape
 * so the edges line up.
 */
val RowShape = CutCornerShape(0.dp, 10.dp, 0.dp, 0.dp)

/**
 * Clickable, focusable list row. Focus state drives the background and the
 * border width and color.
 */
@Composable
fun Mc3OptionRow(
    onClick: () -> Unit,
    enabled: Boolean = true,
    role: Role = Role.Button,
    content: @Composable RowScope.() -> Unit,
) {
    // The same source is passed to clickable below, so focus reported by the click target drives
    // the colors. With indication null there is no ripple, and background and border are the only
    // focus feedback.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Alpha is applied first, so a disabled row dims as a whole, border included. Padding comes
    // last, so it sits inside the border and is part of the clickable area.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .alpha(if (enabled) 1f else 0.45f)
                .clip(RowShape)
                .background(if (focused) Color(0x331B6FD1) else Color(0x66061026), RowShape)
                .border(
                    if (focused) 2.dp else 1.dp,
                    if (focused) Mc3Colors.accentSoft else Mc3Colors.ice.copy(alpha = 0.18f),
                    RowShape,
                )
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = enabled,
                    role = role,
                    onClick = onClick,
                )
                .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * A static description/note line: the [Mc3Body] style paired with a [tone]-
 * colored left rule, not an interactive touch target.
 */
@Composable
fun Mc3Note(
    modifier: Modifier = Modifier,
    tone: Color = Mc3Colors.accentSoft.copy(alpha = 0.45f),
    text: String,
) {
    Row(
        modifier = modifier.padding(start = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A fixed 2dp by 14dp bar, so text that wraps to several lines is centered against it
        // rather than matched in height.
        Box(
            Modifier
                .width(2.dp)
                .height(14.dp)
                .clip(CutCornerShape(2.dp))
                .background(tone),
        )
        Mc3Body(text = text, color = Mc3Colors.iceDim)
    }
}
