/*
 * Combines application and user settings with device, country and language values read from the
 * context at construction; being body properties, those three are left out of equals, hashCode and
 * copy.
 */
package com.obnenor.gandalf.core

import android.content.Context

import com.obnenor.gandalf.model.config.Application
import com.obnenor.gandalf.model.config.Device
import com.obnenor.gandalf.model.config.User
import com.obnenor.gandalf.utils.extensions.getCountryCode
import com.obnenor.gandalf.utils.extensions.getLanguageWithRegion

data class GandalfConfig(
        private val context: Context,
        val application: Application,
        val user: User) {

    val device = Device(context)
    val country = context.getCountryCode()
    val language = context.getLanguageWithRegion()
}
