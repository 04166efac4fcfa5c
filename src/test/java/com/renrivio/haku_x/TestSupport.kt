package com.renrivio.haku_x

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.rules.ExternalResource

/**
 * Each Robolectric test has its own Application, but AndroidViewModelFactory keeps the first one
 * in a static, so later tests' view models would read the first test's files and settings. This
 * rule, ordered before the activity's, forgets it.
 */
class FreshViewModels : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }
}

/** Writes what [activity] shows as target/screens/[name].png. */
fun snapshot(activity: Activity, name: String): File {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val dir = File(System.getProperty("screenshots.dir") ?: "target/screens").apply { mkdirs() }
    return File(dir, "$name.png").also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}
