/*
 * Image creative data; createFromModel sets showButtonTimeout to 0 when the model lacks it.
 */
package com.obnenor.gandalf.model.internal

import com.obnenor.gandalf.model.CreativeBackground

data class ImageCreative(val showButtonTimeout: Int, val portrait: String? = null, val landscape: String? = null, internal val background: CreativeBackground): Creative()
