/*
 * Three plain constants, No, Popup and Loader, with no values or behaviour.
 */
package com.obnenor.gandalf.plugin.model.campaigns

enum class GDFSplashscreenType {
    No,
    Popup,
    Loader
}
