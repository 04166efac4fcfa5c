/*
 * Works out from the system-on-chip strings which GPU family the device has, and manages custom
 * driver packages for it. init must run first, because every file method reaches storage through
 * the stored context. readPackage checks a .zip in packageDir and reads it. install unpacks it
 * into installDir and records its path in AppPrefs.gpuDriver, and uninstall removes both.
 * getActiveDriver reads the unpacked meta.json back and pairs it with that recorded path.
 */
package com.renrivio.haku_x

import android.content.Context
import android.os.Build
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.ui.settings.SCALES
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject

/**
 * The GPU and its driver. The GPU is told from the system-on-chip that Android reports: Qualcomm
 * chips carry Adreno GPUs, the makers below ship Mali GPUs, which run in a light mode. Custom
 * drivers load on both; on any other GPU only the system driver is used. A driver package is a
 * .zip holding `meta.json` beside the driver library; the one in use is unpacked into [installDir]
 * and its package path kept in [AppPrefs.gpuDriver].
 */
object GpuDriverHelper {
    /** What a package's meta.json says, any field may be absent; [path] is the package file. */
    data class DriverMetadata(
        val path: String?,
        val name: String?,
        val description: String?,
        val author: String?,
        val vendor: String?,
        val driverVersion: String?,
    )

    private const val META = "meta.json"
    private val ADRENO_MAKERS = listOf("qualcomm", "qti", "qcom")
    private val MALI_MAKERS = listOf("mediatek", "samsung", "exynos", "google", "hisilicon", "kirin", "unisoc", "spreadtrum")
    /**
     * A word boundary, then "mt" and a digit: a hardware string such as "mt6789" matches, while
     * "smt8" does not.
     */
    private val MEDIATEK_HARDWARE = Regex("\\bmt\\d")

    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    private fun soc(): String {
        // SOC_MANUFACTURER and SOC_MODEL exist from API 31 on; older releases are judged by
        // Build.HARDWARE alone.
        val maker = if (Build.VERSION.SDK_INT >= 31) "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL} " else ""
        return (maker + Build.HARDWARE).lowercase()
    }

    /**
     * A string that names both a Mali maker and an Adreno maker counts as Mali, because the Adreno
     * list is never consulted here.
     */
    fun isMali(): Boolean = soc().let { s -> MALI_MAKERS.any { it in s } || MEDIATEK_HARDWARE.containsMatchIn(s) }

    /** Mali GPUs run with the costly effects off and a lower render scale. */
    fun maliLightMode(): Boolean = isMali()

    /**
     * Light mode caps the scale at 2; otherwise the cap is the last entry of SCALES.
     */
    fun maxRenderScale(): Int = if (maliLightMode()) 2 else SCALES.last()

    fun supportsCustomDriverLoading(): Boolean = isMali() || soc().let { s -> ADRENO_MAKERS.any { it in s } }

    /** The installed driver, or null while the system driver is in use. */
    fun getActiveDriver(): DriverMetadata? {
        val meta = File(installDir(), META)
        // No meta.json in installDir means nothing is unpacked, which is the state uninstall
        // leaves.
        if (!meta.isFile) return null
        // The path comes from the preference, so it is null when the preference is empty but
        // unpacked files remain; malformed JSON makes JSONObject throw to the caller.
        return parse(meta.readText(), AppPrefs(context).gpuDriver)
    }

    /** Where the driver in use is unpacked. */
    fun installDir(): File = File(context.filesDir, "gpu_driver")

    /** Where added driver packages are kept. */
    fun packageDir(): File = File(context.filesDir, "gpu_drivers").apply { mkdirs() }

    /** The package's metadata, or null when [zip] is no driver package (no meta.json or library). */
    fun readPackage(zip: File): DriverMetadata? = try {
        ZipFile(zip).use { z ->
            val meta = z.getEntry(META) ?: return null
            // A package needs at least one .so entry at any depth, while meta.json must sit at the
            // root because getEntry takes the exact name.
            if (z.entries().asSequence().none { it.name.endsWith(".so") }) return null
            parse(z.getInputStream(meta).bufferedReader().readText(), zip.path)
        }
    } catch (e: Exception) {
        // A file that is not a zip, cannot be read or holds malformed JSON also yields null.
        null
    }

    /** Unpacks [zip] as the driver in use. */
    fun install(zip: File) {
        val dir = installDir()
        // Cleared first, so no file from the previous driver survives beside the new one.
        dir.deleteRecursively()
        dir.mkdirs()
        ZipFile(zip).use { z ->
            for (entry in z.entries()) {
                // Because names are flattened, two entries with the same file name in different
                // folders leave only the one written later.
                if (entry.isDirectory) continue
                // Packages are flat: only the file name is kept.
                z.getInputStream(entry).use { input ->
                    File(dir, File(entry.name).name).outputStream().use { input.copyTo(it) }
                }
            }
        }
        AppPrefs(context).gpuDriver = zip.path
    }

    /** Back to the system driver. */
    fun uninstall() {
        installDir().deleteRecursively()
        AppPrefs(context).gpuDriver = null
    }

    private fun parse(json: String, path: String?): DriverMetadata {
        val o = JSONObject(json)
        // An absent key and an explicit JSON null both become null.
        fun text(key: String) = if (o.has(key) && !o.isNull(key)) o.getString(key) else null
        return DriverMetadata(path, text("name"), text("description"), text("author"), text("vendor"), text("driverVersion"))
    }
}
