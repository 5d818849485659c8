/*
 * Two plain constants, Application and Link, with no values or behaviour.
 */
package com.obnenor.gandalf.plugin.model.campaigns

enum class GDFDestinationType {
    Application,
    Link
}
