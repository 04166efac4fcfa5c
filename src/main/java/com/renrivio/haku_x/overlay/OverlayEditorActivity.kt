/*
 * Builds the overlay editor from plain Views: a full-size OnScreenController on a
 * HaloFrameDrawable background, with an OverlayEditorBar centred at the top that drives the
 * controller and finishes the activity when closed.
 */
package com.renrivio.haku_x.overlay

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import com.renrivio.haku_x.OnScreenController
import com.renrivio.haku_x.data.Lang

/** Hosts the overlay editor: the controls over the framed screen, the editor bar on top. */
class OverlayEditorActivity : ComponentActivity() {
    override fun attachBaseContext(base: Context) {
        // Wrapped the same way as MainActivity, so the editor follows the saved language.
        super.attachBaseContext(Lang.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val controller = OnScreenController(this)
        val root = FrameLayout(this)
        root.background = HaloFrameDrawable()
        root.addView(controller, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Added after the controller, so the bar draws on top and receives touches within its
        // bounds first.
        root.addView(
            OverlayEditorBar(this, controller) { finish() },
            FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL),
        )
        setContentView(root)
    }
}
