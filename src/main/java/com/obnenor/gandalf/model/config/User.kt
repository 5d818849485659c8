/*
 * Holds a user's id and new-user flag; supportABTesting reads and writes GeneralStorage directly,
 * holding no value itself.
 */
package com.obnenor.gandalf.model.config

import com.obnenor.gandalf.core.GeneralStorage

class User(
    val id: String,
    val isNewUser: Boolean,
    private val storage: GeneralStorage
) {
    var supportABTesting: Boolean
        set(value) {
            storage.supportABTesting = value
        }
        get() = storage.supportABTesting
}
