/*
 * Visits the start screen, each settings category, the driver screen before and after adding a
 * driver, and the overlay editor, all in one pass. It asserts a key text on each and saves a PNG
 * through snapshot. NATIVE graphics mode makes Robolectric draw real pixels, and the xhdpi
 * qualifier fixes the images' density. The steps depend on each other: the driver row is used only
 * after the manufacturer is set, and the editor is built from the intent the Touch controls row
 * starts.
 */
package com.renrivio.haku_x

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.compose.ui.test.performScrollTo
import com.renrivio.haku_x.overlay.ControlSkin
import com.renrivio.haku_x.overlay.OverlayEditorActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild

/** The start: the settings screen with its title, rail and pages, the driver screen and the editor; a PNG of each. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w915dp-h412dp-land-xhdpi")
class StartTest {
    @get:Rule(order = 0)
    val fresh = FreshViewModels()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsSettingsWithEachPage() {
        rule.onNodeWithText("SETTINGS").assertIsDisplayed()
        for (name in listOf("Graphics", "Network", "Advanced", "Back")) rule.onNodeWithText(name).assertIsDisplayed()
        rule.onNodeWithText("Touch controls").assertIsDisplayed()
        snapshot(rule.activity, "settings-controls")
        for ((category, row) in listOf("Graphics" to "Render scale", "Network" to "Network mode", "Advanced" to "Screen format")) {
            rule.onNodeWithText(category).performClick()
            rule.onNodeWithText(row).assertIsDisplayed()
            snapshot(rule.activity, "settings-" + category.lowercase())
        }
        // An Adreno device, so that the driver row is enabled.
        ShadowBuild.setSystemOnChipManufacturer("QTI")
        // Set after launch, yet the Graphics page opened here already offers the driver row.
        rule.onNodeWithText("Graphics").performClick()
        rule.onNodeWithText("GPU driver").performScrollTo().performClick()
        rule.onNodeWithText("GPU DRIVER").assertIsDisplayed()
        snapshot(rule.activity, "gpu-drivers")
        rule.addDriver(rule.activity, driverZip(rule.activity, "turnip.zip", """{"name":"Turnip","driverVersion":"24.1"}"""))
        // The driver appears only after the package is processed, so the test waits for its name
        // before the screenshot.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Turnip").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Delete driver").assertIsEnabled()
        snapshot(rule.activity, "gpu-drivers-added")
        // Waits for the snackbar to leave, since it covers the lower buttons such as Back.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Driver added: Turnip").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Back").performScrollTo().performClick()
        rule.onNodeWithText("Render scale").assertExists()

        rule.onNodeWithText("Controls").performClick()
        rule.onNodeWithText("Touch controls").performClick()
        // Builds the editor by hand from the intent MainActivity started; a started intent alone
        // creates no activity here.
        val editor = Robolectric.buildActivity(OverlayEditorActivity::class.java, shadowOf(rule.activity).nextStartedActivity).setup().get()
        val skin = CountDownLatch(1)
        // Waits for the skin, so the screenshot shows the controls drawn.
        ControlSkin.load(editor) { skin.countDown() }
        assertTrue(skin.await(10, TimeUnit.SECONDS))
        snapshot(editor, "overlay-editor")
    }
}
