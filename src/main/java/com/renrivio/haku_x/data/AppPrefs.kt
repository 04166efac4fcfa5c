/*
 * Typed properties over one private SharedPreferences file named "settings". Each getter returns
 * the stored value or its default, and each setter writes one key with apply. Instances hold no
 * state of their own, so any number can be made over the same file and all see the same values.
 * Setting a nullable string to null removes its key, so its getter reads null again.
 */
package com.renrivio.haku_x.data

import android.content.Context
import android.os.Build

/** Every setting of the app, kept in one SharedPreferences file. */
class AppPrefs(context: Context) {
    /**
     * The application context is used whatever is passed, so building this from an activity keeps
     * no reference to the activity.
     */
    private val sp = context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a read
     * right after a set sees the new value.
     */
    var renderScale: Int
        get() = sp.getInt("render_scale", 1)
        set(v) = sp.edit().putInt("render_scale", v).apply()
    /**
     * A string stored as null also falls back to its default through the elvis operator.
     */
    var upscaleFilter: String
        get() = sp.getString("upscale_filter", null) ?: "bilinear"
        set(v) = sp.edit().putString("upscale_filter", v).apply()
    var fxaa: Boolean
        get() = sp.getBoolean("fxaa", false)
        set(v) = sp.edit().putBoolean("fxaa", v).apply()
    var asyncShaders: Boolean
        get() = sp.getBoolean("async_shaders", true)
        set(v) = sp.edit().putBoolean("async_shaders", v).apply()
    var prebuildShaders: Boolean
        get() = sp.getBoolean("prebuild_shaders", false)
        set(v) = sp.edit().putBoolean("prebuild_shaders", v).apply()
    var showFps: Boolean
        get() = sp.getBoolean("show_fps", false)
        set(v) = sp.edit().putBoolean("show_fps", v).apply()
    var uncapped: Boolean
        get() = sp.getBoolean("uncapped", false)
        set(v) = sp.edit().putBoolean("uncapped", v).apply()
    var screenFormat: String
        get() = sp.getString("screen_format", null) ?: "normal"
        set(v) = sp.edit().putString("screen_format", v).apply()
    var video480p: Boolean
        get() = sp.getBoolean("video_480p", true)
        set(v) = sp.edit().putBoolean("video_480p", v).apply()
    var video720p: Boolean
        get() = sp.getBoolean("video_720p", true)
        set(v) = sp.edit().putBoolean("video_720p", v).apply()
    var video1080i: Boolean
        get() = sp.getBoolean("video_1080i", false)
        set(v) = sp.edit().putBoolean("video_1080i", v).apply()
    var pal60: Boolean
        get() = sp.getBoolean("pal60", false)
        set(v) = sp.edit().putBoolean("pal60", v).apply()
    var networkMode: String
        get() = sp.getString("network_mode", null) ?: "off"
        set(v) = sp.edit().putString("network_mode", v).apply()
    var lanPeers: String
        get() = sp.getString("lan_peers", null) ?: ""
        set(v) = sp.edit().putString("lan_peers", v).apply()
    /**
     * No setter here; the port is 9987 until a value is stored.
     */
    val lanPort: Int
        get() = sp.getInt("lan_port", 9987)
    /**
     * The device model is used until a name is stored.
     */
    val lanName: String
        get() = sp.getString("lan_name", null) ?: Build.MODEL

    /** Language code chosen on the Advanced page; null until one is picked. */
    var language: String?
        get() = sp.getString("language", null)
        set(v) = sp.edit().putString("language", v).apply()
    /** Tree URI of the games folder; null until one is picked. */
    var gamesFolder: String?
        get() = sp.getString("games_folder", null)
        set(v) = sp.edit().putString("games_folder", v).apply()
    /**
     * Defaults to on, so the menu music plays on first start.
     */
    var musicEnabled: Boolean
        get() = sp.getBoolean("music_enabled", true)
        set(v) = sp.edit().putBoolean("music_enabled", v).apply()
    /** Path of the driver package in use; null for the system driver. */
    var gpuDriver: String?
        get() = sp.getString("gpu_driver", null)
        set(v) = sp.edit().putString("gpu_driver", v).apply()
}
