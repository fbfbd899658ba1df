/*
 * Returns a new context made from a copy of the current configuration with its locale set to the
 * given language code, such as "hi"; the passed context keeps its own.
 */
package com.zalrolin

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {
    fun setLocale(context: Context, language: String): Context {
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale(language))
        return context.createConfigurationContext(config)
    }
}
