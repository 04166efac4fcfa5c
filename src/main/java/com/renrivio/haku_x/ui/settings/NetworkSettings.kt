/*
 * Shows the network mode and, only while the mode is "lan", the peer list, each as a row that
 * opens its own dialog. Both values live in local Compose state and are written to AppPrefs at the
 * moment a dialog confirms, so the rows redraw at once while prefs keep the value. Two boolean
 * flags decide which dialog, if any, is shown.
 */
package com.renrivio.haku_x.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.mc3.Mc3ChoiceDialog as ChoiceDialog
import com.renrivio.haku_x.mc3.Mc3SectionLabel as Section
import com.renrivio.haku_x.mc3.Mc3Text as Hint

/**
 * "Network": a mode plus an optional list of LAN peer addresses to link to.
 * Takes effect on the next launch.
 */

/** The network modes: off or LAN peering. */
private val MODES = listOf("off", "lan")

@Composable
fun NetworkSettings(prefs: AppPrefs) {
    // remember has no keys, so these are read from prefs only on first composition; later prefs
    // changes made elsewhere show only after this leaves composition.
    var mode by remember { mutableStateOf(prefs.networkMode) }
    var peers by remember { mutableStateOf(prefs.lanPeers) }
    var modeDialog by remember { mutableStateOf(false) }
    var peersDialog by remember { mutableStateOf(false) }

    Section(stringResource(R.string.settings_section_network))
    Hint(stringResource(R.string.settings_network_desc))

    ListItem(
        headlineContent = { Text(stringResource(R.string.settings_network_mode)) },
        supportingContent = {
            Text("${stringResource(modeLabel(mode))}. ${stringResource(R.string.settings_applies_next_start)}")
        },
        modifier = Modifier.clickable { modeDialog = true },
    )

    // Switching to "off" just hides this row; prefs.lanPeers is not cleared, so the old list
    // returns when "lan" is picked again.
    if (mode == "lan") {
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_network_peers)) },
            supportingContent = {
                val value = peers.ifBlank { stringResource(R.string.settings_network_peers_none) }
                Text("$value. ${stringResource(R.string.settings_network_peers_desc)}")
            },
            modifier = Modifier.clickable { peersDialog = true },
        )
    }

    // onPick sets the local mode and prefs before closing, so the mode row's label and the peers
    // row's visibility update in the same pass.
    if (modeDialog) {
        ChoiceDialog(
            title = stringResource(R.string.settings_network_mode),
            options = MODES.map { it to stringResource(modeLabel(it)) },
            current = mode,
            onPick = {
                mode = it
                prefs.networkMode = it
                modeDialog = false
            },
            onDismiss = { modeDialog = false },
        )
    }

    // On confirm the text is trimmed before storing, so "  " becomes "" and the row falls back to
    // the none label through ifBlank.
    if (peersDialog) {
        TextDialog(
            title = stringResource(R.string.settings_network_peers),
            hint = stringResource(R.string.settings_network_peers_hint),
            value = peers,
            onDone = {
                peers = it.trim()
                prefs.lanPeers = peers
                peersDialog = false
            },
            onDismiss = { peersDialog = false },
        )
    }
}

/**
 * Any value other than "lan", including an unknown stored one, gets the off label.
 */
private fun modeLabel(value: String): Int = when (value) {
    "lan" -> R.string.settings_network_lan
    else -> R.string.settings_network_off
}

/**
 * Edits a single-line string with a URI keyboard, and returns it only through onDone when OK is
 * pressed.
 */
@Composable
private fun TextDialog(
    title: String,
    hint: String,
    value: String,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Seeded each time the dialog enters composition, so reopening starts from the saved peers,
    // and Cancel or dismiss drops unsaved edits.
    var text by remember { mutableStateOf(value) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = { Text(hint) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
        },
        confirmButton = {
            TextButton(onClick = { onDone(text) }) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
        },
    )
}
