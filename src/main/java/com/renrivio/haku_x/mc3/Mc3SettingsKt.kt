package com.renrivio.haku_x.mc3

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** A full-width left-rail nav item. */
@Composable
fun Mc3NavItem(text: String, icon: Mc3Icon, selected: Boolean, onClick: () -> Unit) {
    Mc3MenuItem(
        text = text,
        icon = icon,
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        selected = selected,
    )
}

@Composable
fun Mc3SectionLabel(text: String) {
    Text(
        text,
        style = Mc3Type.small.copy(
            color = Mc3Colors.accent,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp,
        ),
    )
}

@Composable
fun Mc3SwitchRow(title: String, summary: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Mc3OptionRow(
        onClick = { onChange(!checked) },
        role = Role.Switch,
    ) {
        // Weight 1 gives the text all spare width and pushes the switch to the end.
        Column(Modifier.weight(1f)) {
            Text(title)
            Text(summary)
        }
        // The whole row handles the click, so the switch itself only shows the state.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** A row showing a setting's title and its current value; clicking it calls onClick. */
@Composable
fun Mc3ChoiceRow(title: String, value: String, onClick: () -> Unit) {
    Mc3OptionRow(
        onClick = onClick,
    ) {
        // Weight 1 pushes the value to the end.
        Text(title, Modifier.weight(1f))
        Text(value)
    }
}

@Composable
fun Mc3ActionRow(
    title: String,
    summary: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    Mc3OptionRow(
        onClick = onClick,
        enabled = enabled,
    ) {
        Column(Modifier.weight(1f)) {
            Text(title)
            Text(summary)
        }
    }
}

/** A picker dialog listing the options; picking one calls onPick. */
@Composable
fun Mc3ChoiceDialog(
    title: String,
    options: List<Any?>,
    current: Any?,
    onPick: (Any?) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("CANCEL") } },
        title = { Text(title, style = Mc3Type.heading.copy(fontSize = 18.sp)) },
        text = {
            Column {
                for (value in options) {
                    TextButton(onClick = { onPick(value) }) {
                        // Each option is checked by equality with current, so a null current marks
                        // a null option. The radio only shows the state because the whole button
                        // handles the pick.
                        RadioButton(selected = value == current, onClick = null)
                        // A null option is shown as the text "null".
                        Text(value.toString())
                    }
                }
            }
        },
        containerColor = Mc3Colors.ink,
        titleContentColor = Mc3Colors.ice,
        textContentColor = Mc3Colors.iceDim,
    )
}
