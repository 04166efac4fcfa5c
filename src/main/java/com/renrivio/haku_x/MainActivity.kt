/*
 * Hosts the Compose UI and switches between the settings screen and the GPU driver screen on a
 * saved flag; touch controls and controller settings open as separate activities.
 */
package com.renrivio.haku_x

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import com.renrivio.haku_x.data.Lang
import com.renrivio.haku_x.mc3.Mc3Colors
import com.renrivio.haku_x.mc3.Mc3SettingsScreen
import com.renrivio.haku_x.overlay.OverlayEditorActivity
import com.renrivio.haku_x.ui.driver.GpuDriverScreen

/** The start: the MC3 settings screen, and from it the GPU driver screen and the overlay editor. */
class MainActivity : ComponentActivity() {
    override fun attachBaseContext(base: Context) {
        // The base context is swapped before anything reads resources, so every lookup of this
        // activity uses the saved language.
        super.attachBaseContext(Lang.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the driver screen finds the helper's context ready.
        GpuDriverHelper.init(this)
        // Icons and text that name no colour of their own (the driver rows' delete button) draw light.
        setContent {
            CompositionLocalProvider(LocalContentColor provides Mc3Colors.ice) {
                // Saveable, so the driver screen stays open across rotation or a language change.
                var drivers by rememberSaveable { mutableStateOf(false) }
                // Keeps the settings screen's state (its category) while the driver screen is shown.
                val saved = rememberSaveableStateHolder()
                if (drivers) {
                    // Composed only together with the driver screen, so on the settings screen
                    // back falls through to the activity's default handling.
                    BackHandler { drivers = false }
                    GpuDriverScreen(onBack = { drivers = false })
                } else saved.SaveableStateProvider("settings") {
                    Mc3SettingsScreen(
                        onBack = { finish() },
                        onGpuDriver = { drivers = true },
                        onTouchControls = { startActivity(Intent(this, OverlayEditorActivity::class.java)) },
                        onControllers = { startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) },
                    )
                }
            }
        }
    }
}
