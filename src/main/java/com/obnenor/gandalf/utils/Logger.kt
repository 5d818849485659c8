package com.obnenor.gandalf.utils

import android.util.Log

/**
 * Writes SDK messages to logcat under the "Gandalf" tag while [enabled] is true.
 */
object Logger {
    private const val TAG = "Gandalf"

    var enabled: Boolean = true

    fun log(message: String) {
        if (enabled) Log.d(TAG, message)
    }

    fun logError(message: String, error: Throwable? = null) {
        if (enabled) Log.e(TAG, message, error)
    }
}
