package com.renrivio.haku_x.mc3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.ui.settings.SCALES
import com.renrivio.haku_x.ui.settings.UPSCALERS

@Composable
fun GraphicsPage(onGpuDriver: () -> Unit) {
    val context = LocalContext.current
    // Remembered so AppPrefs is built once per composition, not on every recomposition.
    val prefs = remember { AppPrefs(context) }
    // The stored scale is clamped to what GpuDriverHelper.maxRenderScale() allows, but only in
    // this local state. The preference itself is rewritten only when the user picks a value.
    var scale by remember { mutableStateOf(prefs.renderScale.coerceAtMost(GpuDriverHelper.maxRenderScale())) }
    var upscale by remember { mutableStateOf(prefs.upscaleFilter) }
    var fxaa by remember { mutableStateOf(prefs.fxaa) }
    var asyncShaders by remember { mutableStateOf(prefs.asyncShaders) }
    var prebuild by remember { mutableStateOf(prefs.prebuildShaders) }
    var showFps by remember { mutableStateOf(prefs.showFps) }
    // Key of the choice dialog currently shown, or null when none is open.
    var open by remember { mutableStateOf<String?>(null) }
    // The capability check runs once and is reused for both the row text and its enabled flag.
    val customDrivers = remember { GpuDriverHelper.supportsCustomDriverLoading() }
    val driverValue = driverText(customDrivers)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Mc3SectionLabel(stringResource(R.string.mc3_cat_graphics))
        Text(stringResource(R.string.mc3_applies_next), style = Mc3Type.small)
        Mc3ChoiceRow(stringResource(R.string.mc3_scale), scaleText(scale)) { open = "scale" }
        // In Mali light mode the upscale and FXAA rows are hidden. Their stored preferences are
        // left untouched, and the "upscale" dialog can't be opened.
        if (!GpuDriverHelper.maliLightMode()) {
            Mc3ChoiceRow(stringResource(R.string.mc3_upscale), upscaleText(upscale)) { open = "upscale" }
            // Each switch updates the local state for the UI and persists the same value
            // immediately.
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
        Mc3ActionRow(stringResource(R.string.mc3_gpu), driverValue, onGpuDriver, customDrivers)
        Mc3SwitchRow(stringResource(R.string.mc3_fps), stringResource(R.string.mc3_fps_desc), showFps) {
            showFps = it
            prefs.showFps = it
        }
    }

    // Dialogs sit outside the Column and show only while open holds their key. Selecting or
    // dismissing sets it back to null.
    when (open) {
        "scale" -> Mc3ChoiceDialog(
            stringResource(R.string.mc3_scale),
            SCALES.map { it to scaleText(it) },
            scale,
            onSelect = {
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
            onSelect = {
                upscale = it
                prefs.upscaleFilter = it
                open = null
            },
            onDismiss = { open = null },
        )
    }
}
