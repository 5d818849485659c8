/*
 * Popup splash variant holding time and timeout values copied from the model's context.
 */
package com.obnenor.gandalf.model.internal

data class PopupSplash(val time: Double, val timeout: Double): Splashscreen()
