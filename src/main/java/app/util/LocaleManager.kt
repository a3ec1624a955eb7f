/*
 * Builds a context whose configuration carries a chosen locale: applySavedLanguage reads the
 * stored code and hands it to setLanguage, whose returned context must be used in place of the
 * original.
 */
package app.util

import android.content.Context
import android.content.res.Configuration
import android.preference.PreferenceManager
import java.util.Locale

/** Applies the language saved under the "language" preference (default "ru") to a context. */
object LocaleManager {
    val instance: LocaleManager get() = this

    @JvmStatic
    fun applySavedLanguage(context: Context): Context {
        val language = PreferenceManager.getDefaultSharedPreferences(context).getString("language", "ru")!!
        return setLanguage(context, language)
    }

    @JvmStatic
    fun setLanguage(context: Context, language: String): Context {
        val locale = Locale(language)
        // Also changes the process-wide default locale, not just the returned context.
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
