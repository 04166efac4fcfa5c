/*
 * Keeps the chosen language in AppPrefs and applies it through a context built with that locale;
 * because activities call wrap in attachBaseContext, a choice takes hold when an activity is
 * created again.
 */
package com.renrivio.haku_x.data

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** The app's language: saved by [set], put in force by [wrap] when the app next starts. */
object Lang {
    /**
     * current adopts the device language only when it appears here, so a device set to Dutch gets
     * English.
     */
    val CODES = listOf("en", "de", "es", "fr", "it", "ja", "pt", "zh")

    /** The language's own name, as in "Deutsch". */
    fun nameOf(code: String): String {
        val locale = Locale.forLanguageTag(code)
        return locale.getDisplayName(locale).replaceFirstChar { it.titlecase(locale) }
    }

    /** The saved code, else the device's language where it is offered, else English. */
    fun current(context: Context): String =
        AppPrefs(context).language ?: Locale.getDefault().language.takeIf { it in CODES } ?: "en"

    fun set(context: Context, code: String) {
        AppPrefs(context).language = code
    }

    /** [base] with the saved language in force; an activity wraps its base context with it. */
    fun wrap(base: Context): Context {
        // With nothing saved, base is returned unchanged and the device locale applies.
        val code = AppPrefs(base).language ?: return base
        // A copy, so the base context's configuration stays as it was.
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale.forLanguageTag(code))
        return base.createConfigurationContext(config)
    }
}
