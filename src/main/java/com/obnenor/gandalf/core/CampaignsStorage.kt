/*
 * Saves one CampaignsContext under the key "context" in a "campaigns" folder inside the app's
 * cache directory, and reads it back through FileStorage.
 */
package com.obnenor.gandalf.core

import android.content.Context

import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.utils.FileStorage
import com.obnenor.gandalf.utils.appendPath

class CampaignsStorage(context: Context) : FileStorage(context.cacheDir.absolutePath.appendPath("campaigns")) {

    val campaignsContext: CampaignsContext?
        get() = load(CampaignsContext::class.java, "context")

    /**
     * Writes to the same "context" key that the campaignsContext getter reads.
     */
    fun save(context: CampaignsContext) {
        save(context, "context")
    }
}
