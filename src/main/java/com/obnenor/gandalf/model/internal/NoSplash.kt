package com.obnenor.gandalf.model.internal

/**
 * No splash is shown; only the timeout of fetching the remote configuration is kept.
 */
data class NoSplash(val timeout: Double) : Splashscreen()
