/*
 * Maps a SplashscreenModel to a splash variant chosen by its type string, passing on only the
 * context fields that variant uses.
 */
package com.obnenor.gandalf.model.internal

import com.obnenor.gandalf.model.SplashscreenModel

sealed class Splashscreen {
    companion object {
        internal fun createFromModel(model: SplashscreenModel): Splashscreen? {
            // Matching is exact and case-sensitive, so "Popup" or any unknown type yields null.
            return when (model.type) {
                "popup"  -> PopupSplash(model.context.time, model.context.timeout)
                "no"     -> NoSplash(model.context.timeout)
                "loader" -> LoaderSplash(model.context.minTime, model.context.maxTime)
                else     -> null
            }
        }
    }
}
