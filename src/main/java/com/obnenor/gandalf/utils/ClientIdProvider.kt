package com.obnenor.gandalf.utils

import com.obnenor.gandalf.core.GeneralStorage
import java.util.UUID

/**
 * Generates a random id on first use and keeps it in [storage], so the client keeps its id across
 * launches.
 */
internal class ClientIdProvider(private val storage: GeneralStorage) {
    val clientId: String
        get() = storage.clientId ?: UUID.randomUUID().toString().also { storage.clientId = it }
}
