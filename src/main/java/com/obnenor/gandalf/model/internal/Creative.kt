/*
 * Turns a CreativeModel into a creative variant chosen by its type string, or null for unknown
 * types. Screen and hardcoded types also give null when the info id is missing, and a missing
 * attribute map becomes empty.
 */
package com.obnenor.gandalf.model.internal

import com.obnenor.gandalf.model.CreativeModel

sealed class Creative
{
    companion object {
        fun createFromModel(model: CreativeModel): Creative? {
            // A system_alert model with a null language, message or button text throws
            // NullPointerException instead of returning null.
            return when (model.type) {
                "screen" -> model.info.id?.let {
                    CustomCreative(it, model.info.customAttributes ?: emptyMap())
                }
                "image" -> ImageCreative(
                    model.info.showButtonTimeout ?: 0,
                    model.info.portrait,
                    model.info.landscape,
                    model.background
                )
                "hardcoded" -> model.info.id?.let {
                    CustomCreative(it, model.info.attributes ?: emptyMap())
                }
                "system_alert" -> SystemAlertCreative(model.info.language!!, model.info.title, model.info.message!!, model.info.closeBtn!!, model.info.actionBtn!!)
                else -> null
            }
        }
    }

}
