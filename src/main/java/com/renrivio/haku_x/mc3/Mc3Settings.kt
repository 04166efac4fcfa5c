package com.renrivio.haku_x.mc3

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Lang
import com.renrivio.haku_x.ui.settings.FORMATS

/** Shared shape for the MC3-style setting rows (cut-corner). */
val RowShape = CutCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 6.dp, bottomStart = 0.dp)

/**
 * Advanced settings page: language, frame cap, screen format, video output
 * modes, the launcher's games folder and music. Toggles save to [AppPrefs]
 * as they change.
 */
@Composable
fun AdvancedPage(vm: Mc3ViewModel, state: Mc3State) {
    val context = LocalContext.current
    val prefs = remember { com.renrivio.haku_x.data.AppPrefs(context) }
    // The asset check runs once per composition lifetime. Music added or removed while the page is
    // open keeps the old description.
    val musicPresent = remember { Mc3Assets.has(context, "mc3_music") }
    // These toggles are seeded from `AppPrefs` only when first remembered. Later writes to prefs
    // from elsewhere do not show here until the page leaves composition.
    var uncapped by remember { mutableStateOf(prefs.uncapped) }
    var format by remember { mutableStateOf(prefs.screenFormat) }
    var p480 by remember { mutableStateOf(prefs.video480p) }
    var p720 by remember { mutableStateOf(prefs.video720p) }
    var i1080 by remember { mutableStateOf(prefs.video1080i) }
    var pal60 by remember { mutableStateOf(prefs.pal60) }
    // Open dialog: "language", "format" or none.
    var dialog by remember { mutableStateOf<String?>(null) }
    // Any stage other than HOME counts as busy, which disables the folder button so the folder
    // cannot change mid-operation.
    val busy = state.stage != Mc3Stage.HOME

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Mc3SectionLabel(stringResource(R.string.mc3_cat_advanced))

        Mc3ChoiceRow(
            title = stringResource(R.string.mc3_language),
            value = Lang.nameOf(Lang.current(context)),
            onClick = { dialog = "language" },
        )
        Text(stringResource(R.string.mc3_language_desc), style = Mc3Type.small)
        Text(stringResource(R.string.mc3_applies_next), style = Mc3Type.small)

        // Not offered while the Mali light mode is active.
        if (!GpuDriverHelper.maliLightMode()) {
            // When the row is hidden, `uncapped` and `prefs.uncapped` keep their last value
            // untouched.
            Mc3SwitchRow(
                title = stringResource(R.string.mc3_uncap),
                description = stringResource(R.string.mc3_uncap_desc),
                checked = uncapped,
                onCheckedChange = { v -> uncapped = v; prefs.uncapped = v },
            )
        }
        // Screen format.
        Mc3ChoiceRow(
            title = stringResource(R.string.mc3_screen_format),
            value = formatText(format),
            onClick = { dialog = "format" },
        )
        // Video output modes; each toggle saves right away.
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_480p),
            description = stringResource(R.string.mc3_480p_desc),
            checked = p480,
            onCheckedChange = { v -> p480 = v; prefs.video480p = v },
        )
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_720p),
            description = stringResource(R.string.mc3_720p_desc),
            checked = p720,
            onCheckedChange = { v -> p720 = v; prefs.video720p = v },
        )
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_1080i),
            description = stringResource(R.string.mc3_1080i_desc),
            checked = i1080,
            onCheckedChange = { v -> i1080 = v; prefs.video1080i = v },
        )
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_pal60),
            description = stringResource(R.string.mc3_pal60_desc),
            checked = pal60,
            onCheckedChange = { v -> pal60 = v; prefs.pal60 = v },
        )

        // Launcher — change the games folder.
        Spacer(Modifier.height(6.dp))
        Mc3SectionLabel(stringResource(R.string.mc3_section_launcher))
        // The same `RowShape` feeds clip, background and border so the cut corner lines up on all
        // three.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RowShape)
                .background(Color(0x66061026), RowShape)
                .border(1.dp, Mc3Colors.ice.copy(alpha = 0.18f), RowShape)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                stringResource(R.string.mc3_folder_title),
                style = Mc3Type.body.copy(fontWeight = FontWeight.SemiBold),
            )
            // A null label shows the "no folder" string instead.
            Text(state.folderLabel ?: stringResource(R.string.mc3_folder_none), style = Mc3Type.small)
            Mc3Button(
                text = stringResource(R.string.mc3_change_folder),
                onClick = { vm.chooseFolder() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            )
            // The notice line is drawn only while `state.notice` is non-null.
            state.notice?.let { Text(it, style = Mc3Type.body.copy(color = Mc3Colors.accentSoft)) }
        }
        // Unlike the toggles above, this switch is driven by view-model state, so the view model
        // owns saving it.
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_music),
            description = stringResource(if (musicPresent) R.string.mc3_music_present else R.string.mc3_music_missing),
            checked = state.musicEnabled,
            onCheckedChange = vm::setMusicEnabled,
        )
    }

    // Dialogs are drawn after the Column so they sit above the page. Each selection clears
    // `dialog`, and the language pick is not copied into local state because the row re-reads
    // `Lang.current` on every recomposition.
    when (dialog) {
        "language" -> Mc3ChoiceDialog(
            title = stringResource(R.string.mc3_language),
            options = Lang.CODES.map { it to Lang.nameOf(it) },
            selected = Lang.current(context),
            onSelect = { code -> dialog = null; Lang.set(context, code) },
            onDismiss = { dialog = null },
        )
        "format" -> Mc3ChoiceDialog(
            title = stringResource(R.string.mc3_screen_format),
            options = FORMATS.map { it to formatText(it) },
            selected = format,
            onSelect = { v -> format = v; prefs.screenFormat = v; dialog = null },
            onDismiss = { dialog = null },
        )
        else -> Unit
    }
}
