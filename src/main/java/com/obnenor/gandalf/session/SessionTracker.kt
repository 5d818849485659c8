package com.obnenor.gandalf.session

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the session interval and tells the observers when a session starts; [SessionCounter]
 * decides when that is.
 */
object SessionTracker {
    /**
     * Used until the limits set sessions_interval: 30 minutes.
     */
    private const val DEFAULT_INTERVAL = 30 * 60 * 1000L

    @Volatile
    private var intervalMs = DEFAULT_INTERVAL
    private val observers = CopyOnWriteArrayList<() -> Unit>()

    /**
     * Milliseconds the app must stay away before its next resume starts a new session.
     */
    fun setInterval(ms: Long) {
        intervalMs = ms
    }

    internal fun isIntervalExpired(awaySince: Long, now: Long) = now - awaySince > intervalMs

    internal fun addObserver(observer: () -> Unit) {
        observers.add(observer)
    }

    internal fun onSessionStart() = observers.forEach { it() }
}
