package com.obnenor.gandalf.core.lto

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps per-offer launch history in private shared preferences: an activation count under
 * counter.<name> and the last start time under lastTime.<name>. Both read as 0 when absent.
 */
internal class LtoPrefsStorage(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getActivationCounter(name: String): Int {
        return prefs.getInt("counter.$name", 0)
    }

    /**
     * Read then write; apply updates the in-memory value at once and writes to disk later.
     */
    fun incrementActivationCounter(name: String) {
        val counter = getActivationCounter(name)
        prefs.edit().putInt("counter.$name", counter + 1).apply()
    }

    fun getLastActivationTime(name: String): Long {
        return prefs.getLong("lastTime.$name", 0)
    }

    fun setLastActivationTime(name: String, time: Long) {
        prefs.edit().putLong("lastTime.$name", time).apply()
    }

    companion object {
        private const val PREFS_NAME = "gandalf.lto.prefs"
    }

}
