/*
 * Converts each kind of internal splash screen into one flat record that always carries every
 * timing field. Fields that do not apply to a kind are set to 0.0, so a reader must check `type`
 * before trusting a value.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.internal.LoaderSplash
import com.obnenor.gandalf.model.internal.NoSplash
import com.obnenor.gandalf.model.internal.PopupSplash
import com.obnenor.gandalf.model.internal.Splashscreen

data class GDFSplashscreen(
    val type: GDFSplashscreenType,
    val minTime: Double,
    val maxTime: Double,
    val exactTime: Double,
    val timeout: Double
) {

    companion object {
        /**
         * The `when` has no else branch, so a new `Splashscreen` subtype has to get its own branch
         * here. A popup fills only `exactTime` and `timeout`; a no-splash fills only `timeout`.
         */
        fun from(splash: Splashscreen): GDFSplashscreen = when (splash) {
            is NoSplash -> {
                GDFSplashscreen(
                    type = GDFSplashscreenType.No,
                    minTime = 0.0,
                    maxTime = 0.0,
                    exactTime = 0.0,
                    timeout = splash.timeout
                )
            }
            is PopupSplash -> {
                GDFSplashscreen(
                    type = GDFSplashscreenType.Popup,
                    minTime = 0.0,
                    maxTime = 0.0,
                    exactTime = splash.time,
                    timeout = splash.timeout
                )
            }
            is LoaderSplash -> {
                // A loader is described by a min/max range alone, so both `exactTime` and
                // `timeout` are sent as 0.0 for it.
                GDFSplashscreen(
                    type = GDFSplashscreenType.Loader,
                    minTime = splash.minTime,
                    maxTime = splash.maxTime,
                    exactTime = 0.0,
                    timeout = 0.0
                )
            }
        }
    }

}
