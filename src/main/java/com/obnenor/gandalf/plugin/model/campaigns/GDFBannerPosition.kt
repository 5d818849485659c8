package com.obnenor.gandalf.plugin.model.campaigns

enum class GDFBannerPosition {
    Top,
    Bottom;

    companion object {
        /**
         * Matches the position name case-insensitively, e.g. "top"; anything else is Bottom.
         */
        fun from(position: String) = values().firstOrNull { it.name.equals(position, ignoreCase = true) } ?: Bottom
    }
}
