package com.renrivio.haku_x.mc3

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrivio.haku_x.R

// Top-level layout of the settings screen: a title and a divider inside a column
// sized from the available width and height, then the category panel and the
// detail panel side by side.
@Composable
fun BoxWithConstraintsScope.Mc3SettingsContent(
    category: MutableState<String>,
    onBack: () -> Unit,
    onGpuDriver: () -> Unit,
    vm: Mc3ViewModel,
    onTouchControls: () -> Unit,
    onControllers: () -> Unit,
    state: State<Mc3State>,
) {
    // Thresholds are checked widest first, so wider screens get a narrower column: 1000dp wide
    // gives a 620dp column, 800dp gives 592dp, 600dp gives 564dp.
    val contentFraction = when {
        maxWidth >= 900.dp -> 0.62f
        maxWidth >= 720.dp -> 0.74f
        else -> 0.94f
    }
    // The navigation width is fixed while the detail panel takes what is left: at 720dp, 532.8dp
    // minus 260dp and the 12dp spacer leaves about 261dp.
    val navWidth = if (maxWidth >= 720.dp) 260.dp else 200.dp
    // Short heights get a smaller title and tighter padding under it.
    val compactHeight = maxHeight < 380.dp
    val headerSize = if (compactHeight) 20.sp else 26.sp
    Column(
        Modifier
            .align(Alignment.CenterStart)
            .fillMaxHeight()
            .fillMaxWidth(contentFraction),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.mc3_settings_title), style = Mc3Type.heading.copy(fontSize = headerSize))
        // Accent-to-transparent divider under the title.
        Box(
            Modifier
                .padding(top = 4.dp, bottom = if (compactHeight) 6.dp else 12.dp)
                .fillMaxWidth(0.5f).height(2.dp)
                .background(Brush.horizontalGradient(listOf(Mc3Colors.accent, Color.Transparent))),
        )
        // Weight makes the row fill only the height left under the title and divider, so the
        // panels' fillMaxHeight stays inside the column.
        Row(
            Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Mc3Panel(Modifier.width(navWidth).fillMaxHeight()) {
                // Both panels share the same category state, so a selection here redraws the
                // detail panel.
                Mc3SettingsScreenCategoryPanel(category, onBack)
            }
            Spacer(Modifier.width(12.dp))
            // Detail panel follows the selected category.
            Mc3Panel(Modifier.weight(1f).fillMaxHeight()) {
                Mc3SettingsScreenDetailPanel(
                    category, onGpuDriver, vm, onTouchControls, onControllers, state,
                )
            }
        }
    }
}
