/*
 * Builds the settings screen in Compose. A category column on the left writes a shared integer
 * state, and the detail panel on the right shows the page for that index. Each page copies its
 * starting values from AppPrefs into remembered state once. On every change it writes the new
 * value to that state and back to AppPrefs, so the row redraws and the setting is stored in the
 * same step. Each page keeps a nullable string key that picks which dialog is open, and picking or
 * dismissing sets it back to null. The option, switch, action and choice rows all share the
 * cut-corner shape and the focus styling.
 */
package com.renrivio.haku_x.mc3

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Lang
import com.renrivio.haku_x.ui.settings.FORMATS
import com.renrivio.haku_x.ui.settings.SCALES
import com.renrivio.haku_x.ui.settings.UPSCALERS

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
    // Remembered so that recomposition reuses one AppPrefs instance instead of building a new one
    // on each pass.
    val prefs = remember { AppPrefs(context) }
    // Checked once. It only picks the description text of the music row and does not disable the
    // switch.
    val musicPresent = remember { Mc3Assets.has(context, "mc3_music") }
    // These values come from prefs only on first composition. A later pref change made elsewhere
    // is not picked up while this page stays composed.
    var uncapped by remember { mutableStateOf(prefs.uncapped) }
    var format by remember { mutableStateOf(prefs.screenFormat) }
    var p480 by remember { mutableStateOf(prefs.video480p) }
    var p720 by remember { mutableStateOf(prefs.video720p) }
    var i1080 by remember { mutableStateOf(prefs.video1080i) }
    var pal60 by remember { mutableStateOf(prefs.pal60) }
    // Open dialog: "language", "format" or none.
    var dialog by remember { mutableStateOf<String?>(null) }
    // Any stage other than HOME counts as busy, and busy disables the change-folder button below.
    val busy = state.stage != Mc3Stage.HOME

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Mc3SectionLabel(stringResource(R.string.mc3_cat_advanced))

        // Shows the display name of the current language code, read fresh on every recomposition
        // rather than held in state.
        Mc3ChoiceRow(
            title = stringResource(R.string.mc3_language),
            value = Lang.nameOf(Lang.current(context)),
            onClick = { dialog = "language" },
        )
        Text(stringResource(R.string.mc3_language_desc), style = Mc3Type.small)
        Text(stringResource(R.string.mc3_applies_next), style = Mc3Type.small)

        // Not offered while the Mali light mode is active.
        if (!GpuDriverHelper.maliLightMode()) {
            // Each toggle updates the local state, which redraws the row, and writes the pref,
            // which keeps the value. Dropping either would leave the screen and storage out of
            // step.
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
            // A null folderLabel falls back to the "none" string resource.
            Text(state.folderLabel ?: stringResource(R.string.mc3_folder_none), style = Mc3Type.small)
            Mc3Button(
                text = stringResource(R.string.mc3_change_folder),
                onClick = { vm.chooseFolder() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            )
            // The notice line is composed only when state.notice is non-null.
            state.notice?.let { Text(it, style = Mc3Type.body.copy(color = Mc3Colors.accentSoft)) }
        }
        // Unlike the other switches, checked comes from view-model state rather than prefs. The
        // row only flips once setMusicEnabled leads to a new state.
        Mc3SwitchRow(
            title = stringResource(R.string.mc3_music),
            description = stringResource(if (musicPresent) R.string.mc3_music_present else R.string.mc3_music_missing),
            checked = state.musicEnabled,
            onCheckedChange = vm::setMusicEnabled,
        )
    }

    // The dialogs are composed after the column, outside it. Picking a language closes the dialog
    // first and then calls Lang.set. This page does not recreate the activity.
    when (dialog) {
        "language" -> Mc3LanguageDialog(
            onPick = { code -> dialog = null; Lang.set(context, code) },
            onDismiss = { dialog = null },
        )
        "format" -> Mc3ChoiceDialog(
            title = stringResource(R.string.mc3_screen_format),
            options = FORMATS.map { it to formatText(it) },
            current = format,
            onPick = { v -> format = v; prefs.screenFormat = v; dialog = null },
            onDismiss = { dialog = null },
        )
        else -> Unit
    }
}

/**
 * Graphics page. Render scale and upscaler are picked through choice dialogs and the rest are
 * switches, and every change is written to AppPrefs at once.
 */
@Composable
fun GraphicsPage(onGpuDriver: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { AppPrefs(context) }
    // The stored scale is capped at the device maximum for display only. For example, a stored 4
    // with a maximum of 2 shows 2, and prefs keep 4 until the user picks a value.
    var scale by remember { mutableStateOf(prefs.renderScale.coerceAtMost(GpuDriverHelper.maxRenderScale())) }
    var upscale by remember { mutableStateOf(prefs.upscaleFilter) }
    var fxaa by remember { mutableStateOf(prefs.fxaa) }
    var asyncShaders by remember { mutableStateOf(prefs.asyncShaders) }
    var prebuild by remember { mutableStateOf(prefs.prebuildShaders) }
    var showFps by remember { mutableStateOf(prefs.showFps) }
    // Key of the choice dialog currently shown, or null when none is open.
    var open by remember { mutableStateOf<String?>(null) }
    // Read once. It decides both the driver label and whether the GPU row is enabled.
    val customDrivers = remember { GpuDriverHelper.supportsCustomDriverLoading() }
    // driverText remembers its own result, so calling it on every recomposition does not query the
    // helper again.
    val driverValue = driverText(customDrivers)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Mc3SectionLabel(stringResource(R.string.mc3_cat_graphics))
        Text(stringResource(R.string.mc3_applies_next), style = Mc3Type.small)
        Mc3ChoiceRow(stringResource(R.string.mc3_scale), scaleText(scale)) { open = "scale" }
        // In Mali light mode the upscaler and FXAA rows are hidden. Their stored prefs are left as
        // they were.
        if (!GpuDriverHelper.maliLightMode()) {
            Mc3ChoiceRow(stringResource(R.string.mc3_upscale), upscaleText(upscale)) { open = "upscale" }
            Mc3SwitchRow(stringResource(R.string.mc3_fxaa), stringResource(R.string.mc3_fxaa_desc), fxaa) {
                fxaa = it
                prefs.fxaa = it
            }
        }
        Mc3SwitchRow(stringResource(R.string.mc3_async), stringResource(R.string.mc3_async_desc), asyncShaders) {
            asyncShaders = it
            prefs.asyncShaders = it
        }
        Mc3SwitchRow(stringResource(R.string.mc3_prebuild), stringResource(R.string.mc3_prebuild_desc), prebuild) {
            prebuild = it
            prefs.prebuildShaders = it
        }
        // The fourth positional argument is enabled, so the GPU driver row is greyed out and
        // ignores clicks when custom drivers are not supported.
        Mc3ActionRow(stringResource(R.string.mc3_gpu), driverValue, onGpuDriver, customDrivers)
        Mc3SwitchRow(stringResource(R.string.mc3_fps), stringResource(R.string.mc3_fps_desc), showFps) {
            showFps = it
            prefs.showFps = it
        }
    }

    // Used as a statement, so no else branch is needed. A null or unknown key shows no dialog.
    when (open) {
        "scale" -> Mc3ChoiceDialog(
            stringResource(R.string.mc3_scale),
            SCALES.map { it to scaleText(it) },
            scale,
            onPick = {
                scale = it
                prefs.renderScale = it
                open = null
            },
            onDismiss = { open = null },
        )
        "upscale" -> Mc3ChoiceDialog(
            stringResource(R.string.mc3_upscale),
            UPSCALERS.map { it to upscaleText(it) },
            upscale,
            onPick = {
                upscale = it
                prefs.upscaleFilter = it
                open = null
            },
            onDismiss = { open = null },
        )
    }
}

/**
 * Network page. It offers a mode choice of "off" or "lan" and, only in LAN mode, an entry that
 * edits the peer list as free text.
 */
@Suppress("FunctionName")
@Composable
fun NetworkPage() {
    val ctx = LocalContext.current
    val prefs = remember { AppPrefs(ctx) }
    // Only "off" and "lan" are valid; any other stored value is normalised to "off".
    val netMode = remember {
        // Because this sits inside remember, the write-back runs only on first composition. A
        // stored "x" becomes state "off" and prefs.networkMode is overwritten with "off".
        mutableStateOf(if (prefs.networkMode == "lan") "lan" else "off")
            .also { if (it.value != prefs.networkMode) prefs.networkMode = it.value }
    }
    val lanPeers = remember { mutableStateOf(prefs.lanPeers) }
    val dialog = remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Mc3SectionLabel(stringResource(R.string.mc3_cat_network))
        Text(stringResource(R.string.mc3_net_intro), style = Mc3Type.small)
        Mc3ChoiceRow(
            title = stringResource(R.string.mc3_net_mode),
            value = netModeText(netMode.value),
            onClick = { dialog.value = "mode" })
        Text(netModeHelp(netMode.value), style = Mc3Type.small)
        if (netMode.value == "lan") {
            // A blank peer string shows the "none" text. The description follows a ". " separator,
            // so "a,b" gives "a,b. " followed by the description.
            val peersSummary =
                lanPeers.value.ifBlank { stringResource(R.string.mc3_net_peers_none) } + ". " + stringResource(
                    R.string.mc3_net_peers_desc
                )
            Mc3ActionRow(
                title = stringResource(R.string.mc3_net_peers),
                summary = peersSummary,
                onClick = { dialog.value = "peers" }
            )
        }
        Text(stringResource(R.string.mc3_applies_next), style = Mc3Type.small)
    }

    // The peer text is stored exactly as typed, with no trimming or validation.
    when (dialog.value) {
        "mode" -> {
            Mc3ChoiceDialog(
                title = stringResource(R.string.mc3_net_mode),
                options = listOf("off", "lan").map { it to netModeText(it) },
                current = netMode.value,
                onPick = { v ->
                    netMode.value = v
                    prefs.networkMode = v
                    dialog.value = null
                },
                onDismiss = { dialog.value = null },
            )
        }

        "peers" -> Mc3TextDialog(
            title = stringResource(R.string.mc3_net_peers),
            hint = stringResource(R.string.mc3_net_peers_hint),
            value = lanPeers.value,
            onDone = {
                lanPeers.value = it
                prefs.lanPeers = it
                dialog.value = null
            },
            onDismiss = { dialog.value = null },
        )
    }
}

/** Label for the active GPU driver, with a Mali note appended when relevant. */
@Composable
fun driverText(customDrivers: Boolean): String {
    // remember has no keys, so the label is built once per call site. A later change to
    // customDrivers or to the active driver does not refresh it. GpuDriverHelper.init runs before
    // any query.
    val ctx = LocalContext.current
    return remember {
        GpuDriverHelper.init(ctx)
        if (!customDrivers) {
            ctx.getString(R.string.mc3_gpu_unsupported)
        } else {
            // No active driver gives the system label, and an active driver with a null name gives
            // the custom label.
            val active = GpuDriverHelper.getActiveDriver()
            val name = if (active == null) ctx.getString(R.string.mc3_gpu_system)
            else active.name ?: ctx.getString(R.string.mc3_gpu_custom)
            val version = active?.driverVersion
            // The version is added in parentheses only when present. For example, name "X" with
            // version "1.2" gives "X (1.2)".
            val withVer = if (version == null) name else "$name ($version)"
            // The Mali note goes on a separate line under the driver name.
            if (GpuDriverHelper.isMali()) withVer + "\n" + ctx.getString(R.string.mc3_gpu_mali_short)
            else withVer
        }
    }
}

// Row content of an action entry: title with optional summary, followed by a chevron.
@Composable
private fun RowScope.Mc3ActionRowContent(title: String, summary: String?) {
    // The weighted column takes all leftover width, which pushes the chevron to the row's end.
    Column(Modifier.weight(1f)) {
        Text(title, style = Mc3Type.body.copy(fontWeight = FontWeight.SemiBold))
        if (summary != null) Text(summary, style = Mc3Type.small)
    }
    Spacer(Modifier.width(12.dp))
    Text("›", style = Mc3Type.heading.copy(fontSize = 22.sp))
}

/**
 * Controls page. Two action rows pass their clicks straight to the caller's navigation callbacks.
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

// Dialog listing the options as radio rows; picking a row reports its value.
@Composable
fun <T> Mc3ChoiceDialog(
    title: String,
    options: List<Pair<T, String>>,
    current: T,
    onPick: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside and the close button both call only onDismiss, so the current value stays
    // unchanged unless a row is tapped.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Mc3Colors.panel,
        title = { Text(title, style = Mc3Type.heading) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Each row matches on value equality with current, so at most the matching entries
                // show as selected. If nothing matches, no radio is on.
                options.forEach { (value, label) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPick(value) }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null so the radio does not take taps itself. The whole row's
                        // clickable handles the pick.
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
    onClick: () -> Unit = {},
) {
    // The default onClick does nothing. Rows built without a lambda still take focus and clicks
    // but only display a value.
    Mc3OptionRow(onClick = onClick) {
        Column(Modifier.weight(1f)) {
            Text(title, style = Mc3Type.body.copy(fontWeight = FontWeight.SemiBold))
            Text(value, style = Mc3Type.small.copy(color = Mc3Colors.accentSoft))
        }
        Spacer(Modifier.width(12.dp))
        Text("\u203a", style = Mc3Type.heading.copy(fontSize = 22.sp))
    }
}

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
    // The same interaction source feeds clickable and the focus collector, so keyboard or D-pad
    // focus on the row switches the styling.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Disabled rows are drawn at 45% opacity. Clip comes before background and border, and padding
    // comes after clickable, so the whole padded area reacts to taps.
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
 * A static description/note line: the [Mc3Text] style paired with a [tone]-
 * colored left rule, not an interactive touch target.
 */
@Composable
fun Mc3Note(
    modifier: Modifier = Modifier,
    tone: Color = Mc3Colors.accentSoft.copy(alpha = 0.45f),
    text: String,
) {
    // Draws a 2 by 14 dp bar in the tone color before the text, spaced 8 dp apart.
    Row(
        modifier = modifier.padding(start = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            Modifier
                .width(2.dp)
                .height(14.dp)
                .clip(CutCornerShape(2.dp))
                .background(tone),
        )
        Mc3Text(text = text, color = Mc3Colors.iceDim)
    }
}

// Top-level layout of the settings screen: a title and a divider inside a column
// sized from the available width and height, then the category panel and the
// detail panel side by side.
@Composable
fun BoxWithConstraintsScope.Mc3SettingsContent(
    category: MutableState<Int>,
    onBack: () -> Unit,
    onGpuDriver: () -> Unit,
    vm: Mc3ViewModel,
    onTouchControls: () -> Unit,
    onControllers: () -> Unit,
    state: State<Mc3State>,
) {
    // The content width narrows as the screen widens. For example, maxWidth 800 dp gives a
    // fraction of 0.74 and a nav width of 260 dp, while 600 dp gives 0.94 and 200 dp.
    val contentFraction = when {
        maxWidth >= 900.dp -> 0.62f
        maxWidth >= 720.dp -> 0.74f
        else -> 0.94f
    }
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
        // Weighted so the two panels fill the height left under the title and the divider.
        Row(
            Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The nav panel has a fixed width. The detail panel takes the rest after the 12 dp
            // gap.
            Mc3Panel(Modifier.width(navWidth).fillMaxHeight()) {
                SettingsCategoryColumn(category, onBack)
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

/** Detail panel: the page of the chosen category (0 controls, 1 graphics, 2 advanced, 3 network). */
@Composable
private fun Mc3SettingsScreenDetailPanel(
    category: MutableState<Int>,
    onGpuDriver: () -> Unit,
    vm: Mc3ViewModel,
    onTouchControls: () -> Unit,
    onControllers: () -> Unit,
    state: State<Mc3State>,
) {
    // Any index outside 0 to 3 renders an empty panel.
    when (category.value) {
        0 -> ControlsPage(onTouchControls, onControllers)
        1 -> GraphicsPage(onGpuDriver)
        // Only the advanced page receives the current state snapshot, read here on each
        // recomposition.
        2 -> AdvancedPage(vm, state.value)
        3 -> NetworkPage()
    }
}

/** Category column of the settings panel, followed by a back entry. */
@Composable
private fun ColumnScope.SettingsCategoryColumn(
    category: MutableState<Int>,
    onBack: () -> Unit,
) {
    // Category indices: controls 0, graphics 1, advanced 2, network 3.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The display order is controls, graphics, network, then advanced. Each item writes its
        // own index, so the screen order does not match the index order.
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
        // The back entry is never highlighted and only calls onBack. It leaves category unchanged.
        Mc3NavItem(stringResource(R.string.mc3_back), Mc3Icon.BACK, false, onBack)
    }
}

/** Switch row content: title, optional summary and a switch that takes no input of its own. */
@Composable
private fun RowScope.SwitchRowContent(checked: Boolean, title: String, summary: String?) {
    Column(modifier = Modifier.weight(1f)) {
        Text(
            text = title,
            style = Mc3Type.body.copy(fontWeight = FontWeight.SemiBold),
        )
        if (summary != null) {
            Text(
                text = summary,
                style = Mc3Type.small,
            )
        }
    }
    Spacer(Modifier.width(12.dp))
    // onCheckedChange is null, so the switch only reflects checked. Toggling happens through the
    // enclosing row's click.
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

/**
 * A checkbox row where tapping the row sends the inverted value and tapping the box sends the
 * box's new state. Both reach the same onChecked callback.
 */
@Composable
private fun Mc3CheckboxRow(label: String, checked: Boolean, onChecked: (Boolean) -> Unit) {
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
    // An advanced page that takes prefs from the caller. It uses checkbox rows for video modes and
    // recreates the activity after a language change.
    val context = LocalContext.current
    var format by remember { mutableStateOf(prefs.screenFormat) }
    var p480 by remember { mutableStateOf(prefs.video480p) }
    var i1080 by remember { mutableStateOf(prefs.video1080i) }
    var p720 by remember { mutableStateOf(prefs.video720p) }
    var pal60 by remember { mutableStateOf(prefs.pal60) }
    var dialog by remember { mutableStateOf<String?>(null) }

    if (dialog == "lang") Mc3LanguageDialog({ code ->
        dialog = null
        // Picking the language already in use only closes the dialog, with no Lang.set and no
        // recreate.
        if (code != Lang.current(context)) {
            Lang.set(context, code)
            // Recreate the hosting activity so the new language takes effect.
            var c: Context? = context
            // The loop walks the baseContext chain until it finds an Activity. If the chain ends
            // at a non-wrapper context first, nothing is recreated.
            while (c is ContextWrapper) {
                if (c is Activity) {
                    c.recreate()
                    break
                }
                c = c.baseContext
            }
        }
    }) { dialog = null }
    // The format dialog writes both the local state and prefs, then closes itself.
    if (dialog == "format") Mc3ChoiceDialog(stringResource(R.string.mc3_rowFormat), FORMATS.map { it to formatText(it) }, format, { format = it; prefs.screenFormat = it; dialog = null }) { dialog = null }

    Mc3Scroll {
        Mc3SectionLabel(stringResource(R.string.mc3_languageHeader))
        // This row shows the raw language code from Lang.current rather than its display name.
        Mc3ChoiceRow(stringResource(R.string.mc3_rowLanguage), Lang.current(context)) { dialog = "lang" }

        Mc3SectionLabel(stringResource(R.string.mc3_videoHeader))
        Mc3ChoiceRow(stringResource(R.string.mc3_rowFormat), formatText(format)) { dialog = "format" }
        Mc3CheckboxRow("480p", p480) { p480 = it; prefs.video480p = it }
        Mc3CheckboxRow("720p", p720) { p720 = it; prefs.video720p = it }
        Mc3CheckboxRow("1080i", i1080) { i1080 = it; prefs.video1080i = it }
        Mc3CheckboxRow("PAL60", pal60) { pal60 = it; prefs.pal60 = it }

        Mc3SectionLabel(stringResource(R.string.mc3_advancedHeader))
        Mc3Button(stringResource(R.string.mc3_openSettings), { vm.chooseFolder() })
    }
}

// ═══ Network ════════════════════════════════════════════════════════════════

@Composable
private fun NetworkPage(prefs: AppPrefs) {
    // The mode is not normalised here. Any stored value other than "lan" shows the "off" label and
    // hides the LAN section.
    var mode by remember { mutableStateOf(prefs.networkMode) }
    var peers by remember { mutableStateOf(prefs.lanPeers) }
    var dialog by remember { mutableStateOf<String?>(null) }

    if (dialog == "mode") Mc3ChoiceDialog(stringResource(R.string.mc3_net_mode),
        listOf("off", "lan").map { it to netModeText(it) }, mode,
        { mode = it; prefs.networkMode = it; dialog = null }) { dialog = null }
    // The entered text is trimmed before it is stored. For example, "  a,b  " is saved as "a,b".
    if (dialog == "peers") Mc3TextDialog(stringResource(R.string.mc3_net_peers),
        stringResource(R.string.mc3_net_peersHint), peers,
        { peers = it.trim(); prefs.lanPeers = peers; dialog = null },
        { dialog = null })

    Mc3Scroll {
        Mc3SectionLabel(stringResource(R.string.mc3_net_modeHeader))
        Mc3ChoiceRow(stringResource(R.string.mc3_net_mode), netModeText(mode)) { dialog = "mode" }
        Mc3Text(netModeHelp(mode), Mc3Colors.iceDim, small = true)

        if (mode == "lan") {
            Mc3SectionLabel(stringResource(R.string.mc3_net_peersHeader))
            // The port and name rows have no click handler. They only show the stored values.
            Mc3ChoiceRow(stringResource(R.string.mc3_net_localPort), prefs.lanPort.toString())
            Mc3ChoiceRow(stringResource(R.string.mc3_net_localName), prefs.lanName)
            Mc3ChoiceRow(stringResource(R.string.mc3_net_peersHeader), peers) { dialog = "peers" }
        }
    }
}

// ═══ Label helpers ══════════════════════════════════════════════════════════

@Composable
fun scaleText(value: Int) = if (value == 1) stringResource(R.string.mc3_scale_native) else "${value}x"
/**
 * Only "sgsr" maps to its own label. Every other value shows the bilinear label.
 */
@Composable
fun upscaleText(value: String) = stringResource(if (value == "sgsr") R.string.mc3_upscale_sgsr else R.string.mc3_upscale_bilinear)
/**
 * Unknown format values fall back to the normal label.
 */
@Composable
fun formatText(value: String) = stringResource(
    when (value) {
        "letterbox" -> R.string.mc3_format_letterbox
        "widescreen" -> R.string.mc3_format_widescreen
        else -> R.string.mc3_format_normal
    }
)

/**
 * Only "lan" gets the LAN label, and anything else reads as off.
 */
@Composable
fun netModeText(value: String) = stringResource(
    if (value == "lan") R.string.mc3_net_lan else R.string.mc3_net_off)

/**
 * The help text follows the same rule: the LAN help only for "lan", and the off help for
 * everything else.
 */
@Composable
fun netModeHelp(value: String) = stringResource(
    if (value == "lan") R.string.mc3_net_lan_help else R.string.mc3_net_off_help)

/** The language picker: each code in [Lang.CODES] by its own name. */
@Composable
fun Mc3LanguageDialog(onPick: (String) -> Unit, onDismiss: () -> Unit) {
    // The current code is read on each recomposition, so the radio selection follows whatever
    // Lang.current returns.
    val context = LocalContext.current
    Mc3ChoiceDialog(
        title = stringResource(R.string.mc3_language),
        options = Lang.CODES.map { it to Lang.nameOf(it) },
        current = Lang.current(context),
        onPick = onPick,
        onDismiss = onDismiss,
    )
}

/**
 * A single-line text dialog. OK sends the edited text to onDone, while Cancel and tapping outside
 * call only onDismiss.
 */
@Composable
fun Mc3TextDialog(title: String, hint: String, value: String, onDone: (String) -> Unit, onDismiss: () -> Unit) {
    // Seeded from value only when the dialog first enters composition. A new value passed while it
    // stays open is ignored.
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

/** A full-width left-rail nav item. */
@Composable
fun Mc3NavItem(text: String, icon: Mc3Icon, selected: Boolean, onClick: () -> Unit) {
    // A nav item is a full-width menu item whose highlight follows the selected flag.
    Mc3MenuItem(
        text = text,
        icon = icon,
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        highlighted = selected,
    )
}

/**
 * A section heading drawn in the small style, recolored to the accent, bold, with wide letter
 * spacing.
 */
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

/**
 * The whole row toggles by sending the inverse of checked. The switch only moves once the caller
 * stores the new value and passes it back.
 */
@Composable
fun Mc3SwitchRow(title: String, description: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Mc3OptionRow(
        onClick = { onCheckedChange(!checked) },
        role = Role.Switch,
    ) {
        SwitchRowContent(checked, title, description)
    }
}

/**
 * An action row. enabled is forwarded to the option row, which dims it and blocks clicks when
 * false.
 */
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
        Mc3ActionRowContent(title, summary)
    }
}
