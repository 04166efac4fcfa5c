package com.renrivio.haku_x.mc3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.R

// Part of the Mc3Settings top-level functions: the settings category column
// and the content of a switch row.

/** Category column of the settings panel, followed by a back entry. */
@Composable
private fun ColumnScope.SettingsCategoryColumn(
    category: MutableState<Int>,
    onBack: () -> Unit,
) {
    // Category indices: controls 0, graphics 1, advanced 2, network 3.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Mc3NavItem(
            stringResource(R.string.mc3_cat_controls),
            Mc3Icon.GAMEPAD,
            category.value == 0,
            { category.value = 0 },
        )
        Mc3NavItem(
            stringResource(R.string.mc3_cat_graphics),
            Mc3Icon.MONITOR,
            category.value == 1,
            { category.value = 1 },
        )
        // Network is listed before advanced although its index is 3. Each item compares against
        // its own fixed index, so display order can change without changing stored values.
        Mc3NavItem(
            stringResource(R.string.mc3_cat_network),
            Mc3Icon.NET,
            category.value == 3,
            { category.value = 3 },
        )
        Mc3NavItem(
            stringResource(R.string.mc3_cat_advanced),
            Mc3Icon.GEAR,
            category.value == 2,
            { category.value = 2 },
        )
        Spacer(Modifier.height(10.dp))
        // Back is never shown as selected and leaves category unchanged.
        Mc3NavItem(stringResource(R.string.mc3_back), Mc3Icon.BACK, false, onBack)
    }
}

/** Switch row content: title, optional summary and a switch that takes no input of its own. */
@Composable
private fun RowScope.SwitchRowContent(checked: Boolean, title: String, summary: String?) {
    // Weight 1f gives the text all width the spacer and switch leave, keeping the switch at the
    // row's end.
    Column(modifier = Modifier.weight(1f)) {
        Text(
            text = title,
            style = Mc3Type.body.copy(fontWeight = FontWeight.SemiBold),
        )
        // A null summary leaves only the title line.
        if (summary != null) {
            Text(
                text = summary,
                style = Mc3Type.small,
            )
        }
    }
    Spacer(Modifier.width(12.dp))
    // With a null onCheckedChange the switch only shows state and takes no clicks; toggling and
    // the checked value come from the caller.
    Switch(
        checked = checked,
        onCheckedChange = null,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Mc3Colors.ice,
            checkedTrackColor = Mc3Colors.accent,
            uncheckedThumbColor = Mc3Colors.ice,
            uncheckedTrackColor = Color(0xFF1A2A44),
        ),
    )
}
