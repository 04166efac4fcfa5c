/*
 * Tests the touch-control layout editor by launching OverlayEditorActivity directly and working
 * its classic view tree. Taps and drags go straight to the OnScreenController as MotionEvents, and
 * toolbar buttons are found by walking all TextViews for their labels. Results are checked on
 * screen and through OverlayStore, which loads the saved layout scaled to the controller's width
 * and height and gives the defaults for the same size. open must run before any other helper,
 * since it sets editor and controller. Each call to open replaces both with a new editor.
 * MainActivity from the compose rule supplies the context and, in the first test, the intent its
 * Touch controls row starts.
 */
package com.renrivio.haku_x

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renrivio.haku_x.overlay.ControlId
import com.renrivio.haku_x.overlay.ControlSkin
import com.renrivio.haku_x.overlay.OverlayEditorActivity
import com.renrivio.haku_x.overlay.OverlayLayout
import com.renrivio.haku_x.overlay.OverlayStore
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w915dp-h412dp-land")
class OverlayEditorTest {
    @get:Rule(order = 0)
    val fresh = FreshViewModels()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var editor: OverlayEditorActivity
    private lateinit var controller: OnScreenController

    /**
     * The default intent opens the editor without going through the settings screen.
     */
    private fun open(intent: Intent = Intent(rule.activity, OverlayEditorActivity::class.java)) {
        editor = Robolectric.buildActivity(OverlayEditorActivity::class.java, intent).setup().get()
        // Drains posted main-thread work, so whatever the editor queued during setup has run
        // before the test looks at it.
        shadowOf(Looper.getMainLooper()).idle()
        // Relies on the content view being a FrameLayout whose first child is the controller; a
        // change to that hierarchy breaks every test here.
        val root = editor.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        controller = root.getChildAt(0) as OnScreenController
    }

    /**
     * Depth-first list of a view and all its descendants, parent before children, starting from
     * the decor view so the whole window is searched.
     */
    private fun views(v: View = editor.window.decorView): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * first throws when no TextView carries exactly this label, so a missing button fails the test
     * at once.
     */
    private fun button(text: String) = views().filterIsInstance<TextView>().first { it.text.toString() == text }

    /** Clicks the [n]th bar button labelled [text]: the size steppers come before the opacity ones. */
    private fun click(text: String, n: Int = 0) =
        assertTrue(views().filterIsInstance<TextView>().filter { it.text.toString() == text }[n].performClick())

    /**
     * isShown also requires every ancestor to be visible, so labels in a folded bar count as not
     * shown.
     */
    private fun shows(text: String) = views().any { it is TextView && it.isShown && it.text.toString() == text }

    /**
     * Down time and event time are the same and metaState is 0; the event goes straight to the
     * controller, not through the window.
     */
    private fun touch(action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        controller.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    private fun tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
    }

    /**
     * Defaults at the controller's current size, the same size load scales to, so positions
     * compare in pixels.
     */
    private fun defaults() = OverlayStore.defaults(controller.width.toFloat(), controller.height.toFloat())

    private fun saved(): OverlayLayout = OverlayStore.load(editor, controller.width.toFloat(), controller.height.toFloat())

    @Test
    fun editSaveCancelResetAndFold() {
        rule.onNodeWithText("Touch controls").performClick()
        open(shadowOf(rule.activity).nextStartedActivity)
        // The initial bar, with nothing selected: size and opacity are reported for all controls
        // at once.
        assertTrue(shows("Tap a control") && shows("All 100%") && shows("Op. all 60%"))
        val skin = CountDownLatch(1)
        // Skin loading ends in a callback; the latch waits up to ten seconds for it, and draw must
        // then return true on a small bitmap.
        ControlSkin.load(editor) { skin.countDown() }
        assertTrue(skin.await(10, TimeUnit.SECONDS))
        val a = defaults().get(ControlId.A)
        assertTrue(ControlSkin.draw(Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)), a, false, 0f, 0f))

        // Pick A, drag it, make it larger, more opaque and hidden; Done saves.
        tap(a.cx, a.cy)
        assertTrue(shows("A") && shows("100%") && shows("Opacity 60%"))
        touch(MotionEvent.ACTION_DOWN, a.cx, a.cy)
        // Drags A by (-200, -100) from its centre; the saved centre is later compared with the
        // same offset, within one pixel.
        touch(MotionEvent.ACTION_MOVE, a.cx - 200f, a.cy - 100f)
        touch(MotionEvent.ACTION_UP, a.cx - 200f, a.cy - 100f)
        click("+")
        // The second '+' is the opacity stepper, taking 60% to 70%, while the first took size from
        // 100% to 110%.
        click("+", 1)
        click("Hide")
        assertTrue(shows("110%") && shows("Opacity 70%") && shows("Show"))
        click("Done")
        assertTrue(editor.isFinishing)
        val s = saved().get(ControlId.A)
        assertEquals(a.cx - 200f, s.cx, 1f)
        assertEquals(a.cy - 100f, s.cy, 1f)
        // A size of 110% is saved as the default radius times 1.1; for example, a radius of 50
        // becomes 55.
        assertEquals(a.radius * 1.1f, s.radius, 1f)
        assertEquals(0.7f, s.opacity, 0.01f)
        assertFalse(s.visible)

        // A new editor shows the saved layout; the hidden control can still be picked.
        open()
        tap(s.cx, s.cy)
        // Still selectable although it was saved hidden, and the bar offers Show instead of Hide.
        assertTrue(shows("A") && shows("110%") && shows("Show"))
        click("+")
        // Cancel after '+' leaves the saved radius at its 110% value.
        click("Cancel")
        assertTrue(editor.isFinishing)
        assertEquals(s.radius, saved().get(ControlId.A).radius, 0.5f)

        open()
        // Reset followed by Done puts A back at its default centre.
        click("Reset")
        click("Done")
        assertEquals(a.cx, saved().get(ControlId.A).cx, 0.5f)

        open()
        // '^' folds the bar down to a TOOLS tab, and clicking TOOLS unfolds it again.
        click("^")
        assertTrue(shows("TOOLS") && !shows("Reset"))
        click("TOOLS")
        assertTrue(shows("Reset") && !shows("TOOLS"))
    }

    @Test
    fun steppersActOnAllUnlessOneIsSelectedWithinTheirLimits() {
        open()
        val a = defaults().get(ControlId.A)
        tap(a.cx, a.cy)
        // With A selected, '+' and the second '-' change only A, which is why both readouts say
        // mixed after deselecting.
        click("+")
        click("-", 1)
        tap(1f, controller.height / 2f) // empty space: none selected
        assertTrue(shows("Tap a control") && shows("Mixed") && shows("Op. mixed"))
        // With nothing selected the steppers act on every control. Forty size steps are more than
        // enough to reach the cap. Twelve opacity steps of 10%, from 60% (70% for A), stop at the
        // 10% floor.
        repeat(40) { click("+") }
        repeat(12) { click("-", 1) }
        assertTrue(shows("Op. all 10%"))
        click("Done")
        val h = controller.height.toFloat()
        val s = saved()
        for (id in ControlId.entries) {
            // Every control ends at OverlayStore.maxRadius for this height, which shows a cap
            // rather than a fixed number of steps.
            assertEquals(OverlayStore.maxRadius(h), s.get(id).radius, 0.5f)
            assertEquals(0.1f, s.get(id).opacity, 0.001f)
        }
    }

    @Test
    fun menuNeverHides() {
        open()
        val m = defaults().get(ControlId.MENU)
        tap(m.cx, m.cy)
        assertTrue(shows("Menu") && shows("Hide"))
        // Hide is disabled for the menu, and calling toggleSelectedVisible directly still leaves
        // it visible, so the rule holds below the bar as well.
        assertFalse(button("Hide").isEnabled)
        controller.toggleSelectedVisible()
        assertTrue(controller.isSelectedVisible())
    }

    @Test
    fun oldOrBrokenLayoutFilesLoadDefaults() {
        open()
        val w = controller.width.toFloat()
        val h = controller.height.toFloat()
        val a = defaults().get(ControlId.A)
        val file = File(editor.filesDir, "overlay_layout.json")
        // V is replaced by a version number: a version 4 file loads, and a version 3 file falls
        // back to the defaults.
        val layout = """{"version":V,"controls":{"A":{"x":0.1,"y":0.2},"MENU":{"v":false}}}"""
        file.writeText(layout.replace("V", "4"))
        val loaded = OverlayStore.load(editor, w, h)
        // Positions are stored as fractions of the size: x 0.1 with width w gives cx = 0.1·w.
        assertEquals(0.1f * w, loaded.get(ControlId.A).cx, 0.5f)
        // MENU saved with v false still loads as visible.
        assertTrue(loaded.get(ControlId.MENU).visible)
        file.writeText(layout.replace("V", "3"))
        assertEquals(a.cx, OverlayStore.load(editor, w, h).get(ControlId.A).cx, 0.5f)
        // A string instead of a number for x makes A load at its default centre.
        file.writeText("{\"version\":4,\"controls\":{\"A\":{\"x\":\"left\"}}}")
        assertEquals(a.cx, OverlayStore.load(editor, w, h).get(ControlId.A).cx, 0.5f)
    }
}
