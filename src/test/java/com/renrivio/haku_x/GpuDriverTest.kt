/*
 * Drives the GPU driver screen end to end through the running app. Each test sets the
 * system-on-chip manufacturer, launches MainActivity through LaunchedApp, and opens Graphics and
 * then the driver screen. It then hands driver packages built by driverZip to the document picker
 * through addDriver. Assertions check three things together: what the screen shows, the files left
 * in the app's files directory, and GpuDriverHelper's active driver. A change to the screen texts
 * or to the storage layout therefore shows up here. The manufacturer is always set before start
 * launches the app.
 */
package com.renrivio.haku_x

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w915dp-h412dp-land")
class GpuDriverTest {
    /**
     * Order 0, so the view model factory is cleared before any activity of this test exists.
     */
    @get:Rule(order = 0)
    val fresh = FreshViewModels()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /**
     * Order 2, and the rule does not launch the app itself: each test launches it after setting
     * the manufacturer, and the rule closes the scenario after the test.
     */
    @get:Rule(order = 2)
    val app = LaunchedApp()
    /**
     * Always the most recently launched activity, so after a restart it points at the new one.
     */
    private val activity get() = app.activity

    /** Starts the app on a device whose system-on-chip is made by [soc]. */
    private fun start(soc: String) {
        // Set before the launch below, so the app starts already seeing this manufacturer.
        ShadowBuild.setSystemOnChipManufacturer(soc)
        app.launch()
    }

    /**
     * Counts nodes instead of asserting, so it can be polled inside waitUntil without throwing
     * while the text is absent.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Waits for the notice [text], then for its snackbar to go: it covers the lower buttons. */
    private fun noticed(text: String) {
        // Both waits are needed: checking only for absence could pass before the snackbar ever
        // appears.
        rule.waitUntil(10_000) { shows(text) }
        rule.waitUntil(10_000) { !shows(text) }
        // Lets the screen settle after the snackbar leaves, before the next click.
        rule.waitForIdle()
    }

    private fun openDriverScreen() {
        rule.onNodeWithText("Graphics").performClick()
        // Scrolls first because the row may lie below the visible part of the Graphics page in
        // this short landscape window.
        rule.onNodeWithText("GPU driver").performScrollTo().performClick()
        // The heading in capitals confirms that the driver screen is shown, not the Graphics row
        // of the same name.
        rule.onNodeWithText("GPU DRIVER").assertIsDisplayed()
    }

    /**
     * Names of the installed package files. list() gives null when the folder is missing, and
     * orEmpty turns that into an empty list, so an absent folder counts as no packages.
     */
    private fun packages() = File(activity.filesDir, "gpu_drivers").list().orEmpty().toList()

    @Test
    fun addUseShowDeleteDriver() {
        start("QTI")
        openDriverScreen()
        // The info line checked below joins driverVersion, vendor and author from this JSON with
        // middle dots.
        val meta = """{"name":"Turnip","driverVersion":"24.1","vendor":"Mesa","author":"K"}"""
        rule.addDriver(activity, driverZip(activity, "turnip.zip", meta))
        noticed("Driver added: Turnip")
        rule.onNodeWithText("Version 24.1 \u00B7 Mesa \u00B7 by K").assertIsDisplayed()

        rule.onNodeWithText("Turnip").performClick()
        noticed("Now using Turnip")
        rule.onNodeWithText("Turnip").assertIsSelected()
        // Choosing a driver puts its library at this fixed path in gpu_driver, a different folder
        // from the packages in gpu_drivers.
        assertTrue(File(activity.filesDir, "gpu_driver/libvulkan_custom.so").isFile)

        // The Graphics row names it.
        rule.onNodeWithText("Back").performScrollTo().performClick()
        // The Graphics row names the active driver with its version in brackets.
        rule.onNodeWithText("Turnip (24.1)").performScrollTo().assertIsDisplayed()

        // Deleting the one in use returns to the system driver.
        rule.onNodeWithText("Turnip (24.1)").performClick()
        rule.onNodeWithContentDescription("Delete driver").performClick()
        rule.onNodeWithText("Delete Turnip? It is in use; the system driver will be used instead.").assertIsDisplayed()
        rule.onNodeWithText("OK").performClick()
        noticed("Driver deleted: Turnip")
        rule.onNodeWithText("System driver").assertIsSelected()
        // Deleting the driver in use clears the active choice and also removes its package file.
        assertNull(GpuDriverHelper.getActiveDriver())
        assertEquals(emptyList<String>(), packages())
    }

    @Test
    fun badFileRefusedAndUnnamedDriverShowsItsFileName() {
        start("QTI")
        openDriverScreen()
        // A package without the library and one without meta.json get the same refusal, and the
        // check below shows that neither leaves a file behind.
        rule.addDriver(activity, driverZip(activity, "nolib.zip", """{"name":"NoLib"}""", lib = false))
        noticed("That file is not a driver package.")
        rule.addDriver(activity, driverZip(activity, "plain.zip", null))
        noticed("That file is not a driver package.")
        assertEquals(emptyList<String>(), packages())

        // A meta.json with no name is still accepted: the zip's file name is shown as the driver's
        // name, and the vendor still appears.
        rule.addDriver(activity, driverZip(activity, "unnamed.zip", """{"vendor":"Mesa"}"""))
        noticed("Driver added: unnamed.zip")
        rule.onNodeWithText("unnamed.zip").assertIsDisplayed()
        rule.onNodeWithText("Mesa").assertIsDisplayed()
    }

    @Test
    fun useSystemAndDeleteOrphanedDriver() {
        start("QTI")
        openDriverScreen()
        rule.addDriver(activity, driverZip(activity, "turnip.zip", """{"name":"Turnip"}"""))
        noticed("Driver added: Turnip")
        rule.onNodeWithText("Turnip").performClick()
        noticed("Now using Turnip")
        rule.onNodeWithText("System driver").performClick()
        noticed("Now using the system driver")
        rule.onNodeWithText("System driver").assertIsSelected()

        // In use, then its package goes: the screen shows it as an orphan.
        rule.onNodeWithText("Turnip").performClick()
        noticed("Now using Turnip")
        // The app is closed before the package is deleted, so the next launch builds the screen
        // from the files alone.
        app.close()
        // Only the package file goes; the choice of this driver stays recorded, which is what the
        // screen then reports as a missing package.
        File(activity.filesDir, "gpu_drivers/turnip.zip").delete()
        start("QTI")
        openDriverScreen()
        // Matched as a substring because the notice carries more text around this sentence.
        rule.onNodeWithText("Its package is gone.", substring = true).assertIsDisplayed()
        rule.onNodeWithContentDescription("Delete driver").performClick()
        rule.onNodeWithText("OK").performClick()
        noticed("Driver deleted: Turnip")
        rule.onNodeWithText("System driver").assertIsSelected()
        assertNull(GpuDriverHelper.getActiveDriver())
    }

    @Test
    fun maliGpuShowsLightModeAndWarning() {
        // With this manufacturer the app runs in light mode: the upscale and FXAA rows are hidden,
        // and the system driver row carries the note.
        start("Mediatek")
        rule.onNodeWithText("Graphics").performClick()
        // The row's text is the driver label and the note on two lines joined by a newline, so the
        // whole string is matched.
        rule.onNodeWithText("System driver\nMali GPU: light mode.").performScrollTo().assertIsDisplayed()
        rule.onNodeWithText("Upscale filter").assertDoesNotExist()
        rule.onNodeWithText("FXAA").assertDoesNotExist()
        rule.onNodeWithText("GPU driver").performClick()
        rule.onNodeWithText("This is a Mali GPU", substring = true).assertIsDisplayed()
    }

    @Test
    fun unknownGpuKeepsTheSystemDriver() {
        // An unrecognised manufacturer: the driver row is shown but disabled with an explanation,
        // while FXAA stays available.
        start("unknown")
        rule.onNodeWithText("Graphics").performClick()
        rule.onNodeWithText("GPU driver").performScrollTo().assertIsNotEnabled()
        rule.onNodeWithText("Custom drivers are not supported on this GPU.").assertIsDisplayed()
        rule.onNodeWithText("FXAA").assertExists()
    }
}
