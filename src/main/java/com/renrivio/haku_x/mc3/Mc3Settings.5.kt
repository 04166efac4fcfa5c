package com.renrivio.haku_x.mc3

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Dialog listing the options as radio rows; picking a row reports its value.
@Composable
fun Mc3ChoiceDialog(
    title: String,
    options: List<Pair<Any?, String>>,
    current: Any?,
    onPick: (Any?) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Mc3Colors.panel,
        title = { Text(title, style = Mc3Type.heading) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                options.forEach { (value, label) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPick(value) }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = value == current,
                            onClick = null,
                            colors = RadioButtonDefaults.colors(
                                selectedColor = Mc3Colors.accent,
                                unselectedColor = Mc3Colors.iceDim,
                            ),
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(label, style = Mc3Type.body)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("close") } },
    )
}

// Option row showing a title, the current value beneath it and a trailing chevron.
@Composable
fun Mc3ChoiceRow(
    title: String,
    value: String,
    onClick: () -> Unit,
) {
    Mc3OptionRow(onClick = onClick) {
        // Weight gives the text the width left after the spacer and chevron, so long text wraps
        // and the chevron stays at the end.
        Column(Modifier.weight(1f)) {
            Text(title, style = Mc3Type.body.copy(fontWeight = FontWeight.SemiBold))
            Text(value, style = Mc3Type.small.copy(color = Mc3Colors.accentSoft))
        }
        Spacer(Modifier.width(12.dp))
        Text("\u203a", style = Mc3Type.heading.copy(fontSize = 22.sp))
    }
}
