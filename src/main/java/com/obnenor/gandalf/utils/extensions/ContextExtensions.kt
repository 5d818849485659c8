package com.obnenor.gandalf.utils.extensions

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.AssetManager
import androidx.core.os.ConfigurationCompat
import java.io.IOException
import java.util.Locale

/**
 * Empty when the package declares no version name.
 */
fun Context.getVersionName(): String =
    packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()

private val Context.locale: Locale
    get() = ConfigurationCompat.getLocales(resources.configuration)[0] ?: Locale.getDefault()

/**
 * ISO country of the current locale, e.g. "US"; empty when the locale has none.
 */
fun Context.getCountryCode(): String = locale.country

/**
 * Language and region of the current locale, e.g. "en-US", or only the language when it has no
 * region.
 */
fun Context.getLanguageWithRegion(): String =
    locale.let { if (it.country.isEmpty()) it.language else "${it.language}-${it.country}" }

fun Context.isAppInstalled(packageName: String): Boolean = try {
    packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

/**
 * The asset's text, or null when the asset cannot be read.
 */
fun AssetManager.loadStringFromFile(fileName: String): String? = try {
    open(fileName).bufferedReader().use { it.readText() }
} catch (e: IOException) {
    null
}
