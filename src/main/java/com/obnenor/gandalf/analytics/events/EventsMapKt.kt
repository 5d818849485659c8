@file:JvmName("EventsMapKt")

package com.obnenor.gandalf.analytics.events

import java.util.concurrent.ConcurrentHashMap

/**
 * Creates the key's list on its first event.
 */
fun <T> ConcurrentHashMap<String, ArrayList<T>>.appendEvent(key: String, item: T) {
    val value = this[key] ?: arrayListOf()
    value.add(item)
    this[key] = value
}

@Suppress("UNCHECKED_CAST")
fun <T> ConcurrentHashMap<String, ArrayList<T>>.removeEvents(key: String, items: List<*>) {
    val value = this[key] ?: arrayListOf()
    if (value.isEmpty()) return
    value.removeAll(items as List<T>)
    // Drops an emptied key so hasEvents and eventModels no longer count it.
    if (value.isEmpty()) {
        this.remove(key)
    } else {
        this[key] = value
    }
}
