/*
 * Loader splash variant holding minimum and maximum times copied from the model's context.
 */
package com.obnenor.gandalf.model.internal

data class LoaderSplash(val minTime: Double, val maxTime: Double): Splashscreen()
