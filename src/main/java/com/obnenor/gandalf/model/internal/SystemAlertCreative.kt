/*
 * System alert creative; only title may be null, because createFromModel requires the other fields
 * to be present.
 */
package com.obnenor.gandalf.model.internal

data class SystemAlertCreative(val language: String,
                               val title: String? = null,
                               val message: String,
                               val closeBtn: String,
                               val actionBtn: String) : Creative()
