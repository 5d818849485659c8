package com.obnenor.gandalf.counter

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the values of all counters built on it, so global and version counts survive restarts.
 */
class CounterStorage(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val sectionsByKind = mutableMapOf<String, Int>()

    /**
     * Gives each counter of a kind its own section, numbered in creation order, so counters built
     * in the same order find their values again after a restart and never share keys.
     */
    @Synchronized
    internal fun newSection(kind: String): String {
        val index = sectionsByKind[kind] ?: 0
        sectionsByKind[kind] = index + 1
        return "$kind$index"
    }

    internal fun get(key: String): Int = prefs.getInt(key, 0)

    @Synchronized
    internal fun increment(keys: List<String>) {
        prefs.edit().apply { keys.forEach { putInt(it, get(it) + 1) } }.apply()
    }

    @Synchronized
    internal fun removeAll(prefix: String) {
        prefs.edit().apply { prefs.all.keys.filter { it.startsWith(prefix) }.forEach(::remove) }.apply()
    }

    private companion object {
        const val PREFS_NAME = "gandalf.counters.prefs"
    }
}
