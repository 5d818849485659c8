package com.obnenor.gandalf.model.internal

/**
 * A screen the host app draws itself, named by screenId and filled from attributes.
 */
data class CustomCreative(val screenId: String, val attributes: Map<String, Any>) : Creative()
