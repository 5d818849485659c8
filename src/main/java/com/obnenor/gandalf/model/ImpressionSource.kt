package com.obnenor.gandalf.model

/**
 * The event a campaign was requested for, and whether it matched as a placement or as an event.
 */
data class ImpressionSource(val event: String, val type: SourceType) {
    enum class SourceType(val rawValue: String) {
        PLACEMENT("placement"),
        EVENT("event")
    }
}
