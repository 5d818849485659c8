/*
 * Persists the active LTO list as one LtoCacheModel in the file lto under the app cache's
 * campaigns directory. Reading yields an empty list when nothing loads.
 */
package com.obnenor.gandalf.core.lto

import android.content.Context

import com.obnenor.gandalf.model.LtoCacheModel
import com.obnenor.gandalf.model.LtoInfo
import com.obnenor.gandalf.utils.FileStorage
import com.obnenor.gandalf.utils.appendPath

internal class LtoCampaignsStorage(context: Context) :
    FileStorage(context.cacheDir.absolutePath appendPath CACHE_DIRECTORY) {

    fun getActiveOffers(): List<LtoInfo> =
        load(LtoCacheModel::class.java, CACHE_FILE_NAME)?.ltoState
            ?: emptyList()

    fun save(activeOffers: List<LtoInfo>) {
        save(
            LtoCacheModel(activeOffers), CACHE_FILE_NAME
        )
    }

    private companion object {
        const val CACHE_DIRECTORY = "campaigns"
        const val CACHE_FILE_NAME = "lto"
    }

}
