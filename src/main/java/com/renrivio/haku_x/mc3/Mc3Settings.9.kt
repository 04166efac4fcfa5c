package com.renrivio.haku_x.mc3

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Lang

@Composable
private fun Mc3CheckboxRow(label: String, checked: Boolean, onChecked: (Boolean) -> Unit) {
    // Tapping anywhere on the row toggles the box, not only the box itself.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onChecked(!checked) }
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onChecked,
            colors = CheckboxDefaults.colors(
                checkedColor = Mc3Colors.mint,
                uncheckedColor = Mc3Colors.iceDim,
                checkmarkColor = Mc3Colors.ink
            )
        )
        Spacer(Modifier.width(10.dp))
        Text(label, style = Mc3Type.body)
    }
}

// ═══ Advanced ═══════════════════════════════════════════════════════════════

@Composable
private fun AdvancedPage(prefs: AppPrefs, vm: Mc3ViewModel) {
    val context = LocalContext.current
    // These states are read from prefs once and then kept in step by writing both on every change.
    // A pref changed elsewhere is not shown until this page leaves and re-enters composition.
    var format by remember { mutableStateOf(prefs.screenFormat) }
    var p480 by remember { mutableStateOf(prefs.video480p) }
    var i1080 by remember { mutableStateOf(prefs.video1080i) }
    var p720 by remember { mutableStateOf(prefs.video720p) }
    var pal60 by remember { mutableStateOf(prefs.pal60) }
    // Holds which dialog is open ("lang" or "format"); null means none.
    var dialog by remember { mutableStateOf<String?>(null) }

    if (dialog == "lang") Mc3LanguageDialog({ code ->
        dialog = null
        // Picking the language already in use only closes the dialog, so the activity is never
        // recreated for no change.
        if (code != Lang.current(context)) {
            Lang.save(context, code)
            // Recreate the hosting activity so the new language takes effect.
            var c: Context? = context
            // LocalContext can be a ContextWrapper around the Activity, so this unwraps
            // baseContext until it reaches one. If no Activity is found, nothing is recreated and
            // the saved language only shows after the next restart.
            while (c is ContextWrapper) {
                if (c is Activity) {
                    c.recreate()
                    break
                }
                c = c.baseContext
            }
        }
    }) { dialog = null }
    if (dialog == "format") Mc3PickMenu(stringResource(R.string.mc3_rowFormat), listOf("normal", "letterbox", "widescreen").map { it to formatText(it) }, format, { format = it; prefs.screenFormat = it; dialog = null }) { dialog = null }

    Mc3Scroll {
        Mc3Section(stringResource(R.string.mc3_languageHeader))
        Mc3ValueRow(stringResource(R.string.mc3_rowLanguage), Lang.current(context)) { dialog = "lang" }

        Mc3Section(stringResource(R.string.mc3_videoHeader))
        Mc3ValueRow(stringResource(R.string.mc3_rowFormat), formatText(format)) { dialog = "format" }
        Mc3CheckboxRow("480p", p480) { p480 = it; prefs.video480p = it }
        Mc3CheckboxRow("720p", p720) { p720 = it; prefs.video720p = it }
        Mc3CheckboxRow("1080i", i1080) { i1080 = it; prefs.video1080i = it }
        Mc3CheckboxRow("PAL60", pal60) { pal60 = it; prefs.pal60 = it }

        Mc3Section(stringResource(R.string.mc3_advancedHeader))
        Mc3Button(stringResource(R.string.mc3_openSettings)) { vm.requestPick(false) }
    }
}

// ═══ Network ════════════════════════════════════════════════════════════════

@Composable
private fun NetworkPage(prefs: AppPrefs) {
    var mode by remember { mutableStateOf(prefs.networkMode) }
    var peers by remember { mutableStateOf(prefs.lanPeers) }
    var dialog by remember { mutableStateOf<String?>(null) }

    if (dialog == "mode") Mc3PickMenu(stringResource(R.string.mc3_net_mode),
        listOf("off", "lan").map { it to netModeText(it) }, mode,
        { mode = it; prefs.networkMode = it; dialog = null }) { dialog = null }
    if (dialog == "peers") Mc3TextDialog(stringResource(R.string.mc3_net_peers),
        stringResource(R.string.mc3_net_peersHint), peers,
        { peers = it.trim(); prefs.lanPeers = peers; dialog = null },
        { dialog = null })

    Mc3Scroll {
        Mc3Section(stringResource(R.string.mc3_net_modeHeader))
        Mc3ValueRow(stringResource(R.string.mc3_net_mode), netModeText(mode)) { dialog = "mode" }
        Mc3Text(netModeHelp(mode), Mc3Colors.iceDim, small = true)

        // The peer rows only appear while LAN mode is selected.
        if (mode == "lan") {
            Mc3Section(stringResource(R.string.mc3_net_peersHeader))
            // Port and name are passed no click handler, so this page shows them without offering
            // an edit.
            Mc3ValueRow(stringResource(R.string.mc3_net_localPort), prefs.lanPort.toString())
            Mc3ValueRow(stringResource(R.string.mc3_net_localName), prefs.lanName)
            Mc3ValueRow(stringResource(R.string.mc3_net_peersHeader), peers) { dialog = "peers" }
        }
    }
}

// ═══ Label helpers ══════════════════════════════════════════════════════════

@Composable
fun scaleText(value: Int) = if (value == 1) stringResource(R.string.mc3_scale_native) else "${value}x"
@Composable
fun upscaleText(value: String) = stringResource(if (value == "sgsr") R.string.mc3_upscale_sgsr else R.string.mc3_upscale_bilinear)
/**
 * Any unrecognised value shows the normal label.
 */
@Composable
fun formatText(value: String) = stringResource(
    when (value) {
        "letterbox" -> R.string.mc3_format_letterbox
        "widescreen" -> R.string.mc3_format_widescreen
        else -> R.string.mc3_format_normal
    }
)

@Composable
fun netModeText(value: String) = stringResource(
    if (value == "lan") R.string.mc3_net_lan else R.string.mc3_net_off)

@Composable
fun netModeHelp(value: String) = stringResource(
    if (value == "lan") R.string.mc3_net_lan_help else R.string.mc3_net_off_help)

@Composable
fun Mc3TextDialog(title: String, hint: String, value: String, onDone: (String) -> Unit, onDismiss: () -> Unit) {
    // The field is seeded once per appearance of the dialog. Callers remove the dialog on close,
    // so reopening it starts from the current value.
    var text by remember { mutableStateOf(value) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onDone(text) }) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Mc3Text("Cancel", Mc3Colors.iceDim) } },
        title = { Text(title, style = Mc3Type.heading.copy(fontSize = 18.sp)) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = { Text(hint, style = Mc3Type.small) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true
            )
        },
        containerColor = Mc3Colors.ink,
        titleContentColor = Mc3Colors.ice,
        textContentColor = Mc3Colors.iceDim
    )
}
