/*
 * Describes the device as its maker and model, plus the OS release, read from Build.
 */
package com.obnenor.gandalf.model.config

import android.content.Context
import android.os.Build

class Device(@Suppress("UNUSED_PARAMETER") context: Context) {
    val name: String = "${Build.MANUFACTURER} ${Build.MODEL}"
    val version: String = Build.VERSION.RELEASE
}
