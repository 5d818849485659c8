/*
 * Two plain constants, Custom and Creative, with no values or behaviour.
 */
package com.obnenor.gandalf.plugin.model.campaigns

enum class ScreenType {
    Custom,
    Creative
}
