package com.renrivio.haku_x.mc3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrivio.haku_x.R

// Row content of an action entry: title with optional summary, followed by a chevron.
@Composable
private fun RowScope.Mc3ActionRowContent(title: String, summary: String?) {
    // Weight 1 lets the text column take all width the chevron and spacer leave, so the chevron
    // stays at the row's end.
    Column(Modifier.weight(1f)) {
        Text(title, style = Mc3Type.body.copy(fontWeight = FontWeight.SemiBold))
        // A null summary draws no second line.
        if (summary != null) Text(summary, style = Mc3Type.small)
    }
    Spacer(Modifier.width(12.dp))
    Text("›", style = Mc3Type.heading.copy(fontSize = 22.sp))
}

/**
 * The page only reports taps through onTouch and onControllers and does no navigation itself.
 */
@Composable
fun ControlsPage(onTouch: () -> Unit, onControllers: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Mc3SectionLabel(stringResource(R.string.mc3_cat_controls))
        Mc3ActionRow(
            title = stringResource(R.string.mc3_touch_title),
            summary = stringResource(R.string.mc3_touch_desc),
            onClick = onTouch,
        )
        Mc3ActionRow(
            title = stringResource(R.string.mc3_pads_title),
            summary = stringResource(R.string.mc3_pads_desc),
            onClick = onControllers,
        )
    }
}
