/*
 * Backs the GPU driver screen. The state lists the valid packages in packageDir and tells the
 * package in use apart from a driver whose package is gone. Every action goes through work, which
 * marks the state busy and runs the file job on IO. It turns any exception into a failure message,
 * then re-reads the list and publishes a notice. The notice stays in its own flow until
 * noticeShown clears it.
 */
package com.renrivio.haku_x.ui.driver

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.GpuDriverHelper.DriverMetadata
import com.renrivio.haku_x.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The driver list and the changes made from the GPU driver screen; file work runs on IO. */
class GpuDriverViewModel(app: Application) : AndroidViewModel(app) {
    data class State(
        val loading: Boolean = true,
        val busy: Boolean = false,
        /** Path of the package in use; null for the system driver or an orphan. */
        val inUse: String? = null,
        /** The driver in use whose package is gone. */
        val orphan: DriverMetadata? = null,
        val drivers: List<DriverMetadata> = emptyList(),
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice

    init {
        // Runs first, because packageDir and getActiveDriver need the helper's context.
        GpuDriverHelper.init(app)
        viewModelScope.launch { _state.value = withContext(Dispatchers.IO) { read(_state.value) } }
    }

    fun noticeShown() {
        _notice.value = null
    }

    fun add(uri: Uri) = work {
        val app = getApplication<Application>()
        val dir = GpuDriverHelper.packageDir()
        // The temp file sits in the package folder, so the later rename stays within one folder;
        // finally deletes it on every path, and after a successful rename it finds nothing there.
        val tmp = File.createTempFile("adding", ".part", dir)
        try {
            // A null stream fails the !!, and work then reports the failure message.
            app.contentResolver.openInputStream(uri)!!.use { input -> tmp.outputStream().use { input.copyTo(it) } }
            val meta = GpuDriverHelper.readPackage(tmp) ?: return@work app.getString(R.string.gpu_driver_invalid)
            // A blank name, such as one that was only ".zip", becomes "driver".
            val base = displayName(uri).removeSuffix(".zip").ifBlank { "driver" }
            var file = File(dir, "$base.zip")
            var n = 2
            // With a.zip taken, the next names tried are a-2.zip, a-3.zip and so on.
            while (file.exists()) file = File(dir, "$base-${n++}.zip")
            tmp.renameTo(file)
            // The label falls back to the final file name when meta.json gives no name.
            app.getString(R.string.gpu_driver_added, label(meta.copy(path = file.path)))
        } finally {
            tmp.delete()
        }
    }

    fun use(d: DriverMetadata) = work {
        GpuDriverHelper.install(File(d.path!!))
        getApplication<Application>().getString(R.string.gpu_driver_installed, label(d))
    }

    fun useSystem() = work {
        GpuDriverHelper.uninstall()
        getApplication<Application>().getString(R.string.gpu_driver_system_set)
    }

    /** Deleting the package in use also returns to the system driver. */
    fun delete(d: DriverMetadata) = work {
        // Uninstalled first, so the recorded driver never names the file about to be deleted.
        if (d.path == _state.value.inUse) GpuDriverHelper.uninstall()
        File(d.path!!).delete()
        getApplication<Application>().getString(R.string.gpu_driver_deleted, label(d))
    }

    fun deleteOrphan() = work {
        val orphan = _state.value.orphan
        GpuDriverHelper.uninstall()
        getApplication<Application>().getString(R.string.gpu_driver_deleted, orphan?.let(::label).orEmpty())
    }

    /** Runs [job] off the main thread while busy, then re-reads the list and posts its notice. */
    private fun work(job: suspend () -> String) {
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            val (message, next) = withContext(Dispatchers.IO) {
                val message = try {
                    job()
                } catch (e: Exception) {
                    getApplication<Application>().getString(R.string.gpu_driver_failed)
                }
                // Re-read after every job, a failed one too, so the list matches what is on disk.
                message to read(_state.value)
            }
            _state.value = next.copy(busy = false)
            _notice.value = message
        }
    }

    private fun read(s: State): State {
        // Sorted by file name; files that readPackage rejects are left out.
        val drivers = GpuDriverHelper.packageDir().listFiles { f -> f.name.endsWith(".zip") }.orEmpty()
            .sortedBy { it.name }
            .mapNotNull { GpuDriverHelper.readPackage(it) }
        val active = GpuDriverHelper.getActiveDriver()
        // True only when the active driver's recorded path is one of the listed packages;
        // otherwise any active driver becomes the orphan, including one whose recorded path is
        // null.
        val packaged = active?.path?.let { p -> drivers.any { it.path == p } } == true
        return s.copy(
            loading = false,
            inUse = active?.path.takeIf { packaged },
            orphan = active.takeIf { !packaged },
            drivers = drivers,
        )
    }

    private fun displayName(uri: Uri): String {
        val resolver = getApplication<Application>().contentResolver
        val queried = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        }.getOrNull()
        // Without a queried name, the last path segment is cut after its last slash:
        // "primary:Download/x.zip" gives "x.zip".
        return queried ?: uri.lastPathSegment.orEmpty().substringAfterLast('/')
    }

    companion object {
        /** The driver's name, else its package's file name. */
        fun label(d: DriverMetadata): String = d.name ?: File(d.path.orEmpty()).name
    }
}
