/*
 * Walks every settings page through the running app and checks each change twice. It checks
 * AppPrefs right after the click, and the screen after restart brings the app up again with a new
 * view model. start launches MainActivity before every test, and tests that set the manufacturer
 * or a pref do so after that, before opening a category. category and row match only nodes with a
 * click action and text. Platform effects are checked through Robolectric shadows: started
 * intents, picker results, persisted URI permissions and MediaPlayer instances.
 */
package com.renrivio.haku_x

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renrivio.haku_x.data.AppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w915dp-h412dp-land")
class SettingsTest {
    @get:Rule(order = 0)
    val fresh = FreshViewModels()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    @get:Rule(order = 2)
    val app = LaunchedApp()
    private val activity get() = app.activity

    /**
     * Runs after the rules' before steps, so the view models are already reset when the app
     * starts.
     */
    @Before
    fun start() = app.launch()

    /**
     * A new AppPrefs on each read, over the current activity, so values are read afresh after a
     * restart.
     */
    private val prefs get() = AppPrefs(activity)

    /** A rail entry; its name also heads the page. */
    private fun category(name: String) = rule.onNode(hasText(name) and hasClickAction()).performClick()

    /**
     * Scrolls first because rows on a long page may start off screen; returns the node so callers
     * can click it or assert on it.
     */
    private fun row(text: String): SemanticsNodeInteraction = rule.onNode(hasText(text) and hasClickAction()).performScrollTo()

    /** Closes the app and starts it anew: a new view model reads what was saved. */
    private fun restart() {
        app.close()
        app.launch()
        // Waits until the new screen is idle before the test looks for nodes.
        rule.waitForIdle()
    }

    @Test
    fun graphicsRowsChangeAndStaySaved() {
        category("Graphics")
        row("Render scale").performClick()
        // '3x' in the chooser is saved as the int 3.
        rule.onNodeWithText("3x").performClick()
        row("Upscale filter").performClick()
        rule.onNodeWithText("SGSR").performClick()
        // Each click flips one switch, so from the values asserted below, async shaders starts on
        // and the other three start off.
        row("FXAA").performClick()
        row("Async shaders").performClick()
        row("Prebuild shaders").performClick()
        row("Show FPS").performClick()
        val p = prefs
        assertEquals(3, p.renderScale)
        assertEquals("sgsr", p.upscaleFilter)
        assertTrue(p.fxaa && !p.asyncShaders && p.prebuildShaders && p.showFps)

        // Leaving the page and coming back must show the saved scale without a restart.
        category("Network")
        category("Graphics")
        row("3x").assertIsDisplayed()
        restart()
        category("Graphics")
        row("3x").assertIsDisplayed()
        row("SGSR").assertIsDisplayed()
    }

    @Test
    fun maliLightModeClampsScaleAndHidesRows() {
        // Set after launch, yet the Graphics page still reflects it when opened.
        ShadowBuild.setSystemOnChipManufacturer("Mediatek")
        prefs.renderScale = 4
        category("Graphics")
        row("2x").assertIsDisplayed()
        rule.onNodeWithText("Upscale filter").assertDoesNotExist()
        // The limit applies only to what is shown: the page says 2x while the stored scale stays
        // 4.
        assertEquals(4, prefs.renderScale)
        category("Advanced")
        rule.onNodeWithText("Uncapped frame rate").assertDoesNotExist()
    }

    /** 320 dp wide: on wider windows a text field in a dialog never idles (Robolectric #8460). */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun networkModeAndPeers() {
        // A stored 'wifi' is shown as Off, and it is rewritten as 'off' once the page opens.
        prefs.networkMode = "wifi"
        category("Network")
        row("Off").assertIsDisplayed()
        assertEquals("off", prefs.networkMode)
        // The peers row appears only in LAN mode.
        rule.onNodeWithText("LAN peers").assertDoesNotExist()
        row("Network mode").performClick()
        rule.onNodeWithText("LAN").performClick()
        rule.onNodeWithText("Link with peers on the local network.").assertIsDisplayed()
        // The row's text joins the current peers (None when empty) and the hint with a period.
        row("None. Addresses to link to, separated by commas").performClick()
        // The dialog's only text field is found by its set-text action.
        rule.onNode(hasSetTextAction()).performTextReplacement("peer-a, peer-b")
        rule.onNodeWithText("OK").performClick()
        row("peer-a, peer-b. Addresses to link to, separated by commas").assertIsDisplayed()
        restart()
        category("Network")
        row("LAN").assertIsDisplayed()
        assertEquals("peer-a, peer-b", prefs.lanPeers)
    }

    @Test
    fun advancedRowsLanguageAndFormat() {
        category("Advanced")
        row("Language").performClick()
        rule.onNodeWithText("Deutsch").performClick()
        row("Deutsch").assertIsDisplayed()
        row("Screen format").performClick()
        rule.onNodeWithText("Widescreen").performClick()
        // Uncapped, 1080i and PAL60 go on and 480p goes off, while 720p, left alone, is expected
        // on.
        row("Uncapped frame rate").performClick()
        row("480p").performClick()
        row("1080i").performClick()
        row("PAL60").performClick()
        val p = prefs
        assertEquals("widescreen", p.screenFormat)
        assertTrue(p.uncapped && !p.video480p && p.video720p && p.video1080i && p.pal60)
        // The language choice takes effect only at the next start: English until the restart,
        // German after.
        assertEquals("en", activity.resources.configuration.locales[0].language)
        restart()
        assertEquals("de", activity.resources.configuration.locales[0].language)
        category("Advanced")
        row("Widescreen").assertIsDisplayed()
    }

    @Test
    fun gamesFolderThroughThePicker() {
        category("Advanced")
        rule.onNodeWithText("No folder chosen").performScrollTo().assertIsDisplayed()
        row("Change folder").performClick()
        // Stays disabled while the picker is open, until a result arrives.
        row("Change folder").assertIsNotEnabled()
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        // The screen names the folder by the last part of its document id, 'Games' from
        // 'primary:Games'.
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Games")
        // The result carries read and write grant flags, and the app must keep a persisted
        // permission for the tree, as checked below.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
        rule.onNodeWithText("Games").performScrollTo().assertIsDisplayed()
        rule.onNodeWithText("Games folder set to Games").performScrollTo().assertIsDisplayed()
        row("Change folder").assertIsEnabled()
        assertTrue(activity.contentResolver.persistedUriPermissions.any { it.uri == tree })
        restart()
        category("Advanced")
        rule.onNodeWithText("Games").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun musicPlaysWhileShownAndEnabled() {
        val players = mutableListOf<MediaPlayer>()
        // Every player reports a 1000 ms length with no preparation delay, and each created player
        // is recorded.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Restarts so that the launch happens after the listener is set and its player gets
        // recorded.
        restart()
        assertTrue(players.last().isPlaying)
        category("Advanced")
        row("Menu music").performClick()
        assertFalse(prefs.musicEnabled)
        restart()
        // runCatching counts a player whose isPlaying throws, such as one already released, as not
        // playing.
        assertTrue(players.none { runCatching { it.isPlaying }.getOrDefault(false) })
        category("Advanced")
        row("Menu music").performClick()
        assertTrue(players.last().isPlaying)
    }

    @Test
    fun controllersOpenBluetoothSettings() {
        // Found on the page shown at start, without choosing a category.
        row("Controllers").performClick()
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
