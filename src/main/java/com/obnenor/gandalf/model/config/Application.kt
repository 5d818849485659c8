package com.obnenor.gandalf.model.config

import android.content.Context
import android.content.pm.ActivityInfo
import com.obnenor.gandalf.core.GeneralStorage
import com.obnenor.gandalf.utils.extensions.getVersionName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The host app as sent to the server. The first install data come from storage, which keeps
 * what it saw on the first launch ever.
 */
class Application(context: Context, storage: GeneralStorage, val name: String) {
    val version: String = context.getVersionName()
    val firstInstalledVersion: String = storage.firstInstalledVersion
    val firstLaunchInSeconds: Long = storage.firstLaunchTime / 1000

    /**
     * ISO-8601 in UTC, e.g. "2024-05-01T10:20:30Z".
     */
    val firstLaunchDate: String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(storage.firstLaunchTime))

    /**
     * Read from the launch activity's requested orientation; unset or any other value gives ALL.
     */
    val supportedOrientation: Orientation = context.packageManager.let { pm ->
        val activity = pm.getLaunchIntentForPackage(context.packageName)?.component
        when (activity?.let { pm.getActivityInfo(it, 0).screenOrientation }) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT -> Orientation.PORTRAIT
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE -> Orientation.LANDSCAPE
            else -> Orientation.ALL
        }
    }

    enum class Orientation(val value: String) {
        PORTRAIT("portrait"),
        LANDSCAPE("landscape"),
        ALL("all")
    }
}
