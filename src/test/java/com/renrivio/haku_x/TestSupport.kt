/*
 * Shared pieces for the app tests: two JUnit rules, a screenshot writer, and helpers that build a
 * driver package and answer the document picker with it. Tests order the rules FreshViewModels,
 * then the compose rule, then LaunchedApp. That way the static factory is cleared before any
 * activity exists, and the app is launched only when a test asks. driverZip and addDriver go
 * together: the first writes a zip to the cache and returns its file Uri, and the second clicks
 * Add driver and returns that Uri as the picker's result.
 */
package com.renrivio.haku_x

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Each Robolectric test has its own Application, but AndroidViewModelFactory keeps the first one
 * in a static, so later tests' view models would read the first test's files and settings. This
 * rule, ordered before the activity's, forgets it.
 */
class FreshViewModels : ExternalResource() {
    override fun before() {
        // Reads a private static field by reflection, hence null as the receiver. If the field is
        // absent, getDeclaredField throws and every test using the rule fails.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }
}

/** Starts [MainActivity] when a test calls [launch], closes it after the test; [activity] is the last one started. */
class LaunchedApp : ExternalResource() {
    private var scenario: ActivityScenario<MainActivity>? = null
    lateinit var activity: MainActivity
        private set

    fun launch() {
        // onActivity blocks until the callback has run, so activity is set by the time launch
        // returns.
        scenario = ActivityScenario.launch(MainActivity::class.java).apply { onActivity { activity = it } }
    }

    fun close() {
        // Clearing the scenario makes a second close do nothing, so a test that already closed the
        // app does not fail in after.
        scenario?.close()
        scenario = null
    }

    override fun after() = close()
}

/** Writes what [activity] shows as target/screens/[name].png. */
fun snapshot(activity: Activity, name: String): File {
    val view = activity.window.decorView
    // Sized to the decor view, so the window must already be laid out, or the width and height are
    // zero.
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    // The screenshots.dir system property overrides the folder, and mkdirs creates it when needed.
    val dir = File(System.getProperty("screenshots.dir") ?: "target/screens").apply { mkdirs() }
    // PNG is lossless, so the quality value 100 has no effect.
    return File(dir, "$name.png").also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}

/** A driver .zip in [activity]'s cache: [meta] as meta.json (none if null), a library if [lib]. */
fun driverZip(activity: Activity, name: String, meta: String?, lib: Boolean = true): Uri {
    val file = File(activity.cacheDir, name)
    ZipOutputStream(file.outputStream()).use { z ->
        if (meta != null) z.putNextEntry(ZipEntry("meta.json")).also { z.write(meta.toByteArray()) }
        // The library holds only three bytes; the tests rely on the entry's presence, not its
        // content.
        if (lib) z.putNextEntry(ZipEntry("libvulkan_custom.so")).also { z.write(byteArrayOf(1, 2, 3)) }
    }
    return Uri.fromFile(file)
}

/** On the driver screen: Add driver → the document picker → [uri] as its answer. */
fun ComposeTestRule.addDriver(activity: Activity, uri: Uri) {
    onNodeWithText("Add driver").performScrollTo().performClick()
    val shadow = shadowOf(activity)
    val request = shadow.nextStartedActivityForResult
    // Fails the test if the click started anything other than an open-document request.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
}
