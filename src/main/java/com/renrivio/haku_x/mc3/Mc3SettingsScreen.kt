/*
 * Wires Mc3ViewModel to the settings UI. It collects the state and turns each folder request from
 * the view model into a launch of the system folder picker. The picker's answer goes back to
 * folderPicked. It also reports start and stop, so music plays only while the screen is visible.
 */
package com.renrivio.haku_x.mc3

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/** The MC3 settings screen: the category rail and the chosen page on the backdrop. */
@Composable
fun Mc3SettingsScreen(
    onBack: () -> Unit,
    onGpuDriver: () -> Unit,
    onTouchControls: () -> Unit,
    onControllers: () -> Unit,
    vm: Mc3ViewModel = viewModel(),
) {
    // Kept across recreation, so a language change or rotation stays on the same page.
    val category: MutableState<Int> = rememberSaveable { mutableStateOf(0) }
    // Collection pauses while the lifecycle is below started.
    val state = vm.state.collectAsStateWithLifecycle()
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        vm.folderPicked(uri)
    }
    // Keyed on the view model, so one collector serves it for as long as it stays the same; null
    // lets the picker open at its own starting folder.
    LaunchedEffect(vm) { vm.folderPicks.collect { pickFolder.launch(null) } }
    LifecycleStartEffect(vm) {
        vm.screenShown(true)
        // Also runs on dispose, so leaving composition stops the music just as a stop does.
        onStopOrDispose { vm.screenShown(false) }
    }

    val bg = rememberRawImage("mc3_bg_main")
    Mc3Backdrop(image = bg, streaks = 12) {
        BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp)) {
            Mc3SettingsContent(category, onBack, onGpuDriver, vm, onTouchControls, onControllers, state)
        }
    }
}
