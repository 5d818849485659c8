/*
 * Holds one creative's texts, button labels, orientation values and custom maps as Gson reads
 * them; SerializedName maps each JSON key, so Kotlin names differ from wire names.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

class CreativeInfo() {
    /**
     * JSON "key" fills id and "value" fills attributes; every field is nullable and stays null
     * when its key is absent.
     */
    @SerializedName("key")
    var id: String? = null

    @SerializedName("value")
    var attributes: Map<String, Any>? = null

    @SerializedName("customs")
    var customAttributes: Map<String, Any>? = null

    @SerializedName("lang")
    var language: String? = null

    @SerializedName("title")
    var title: String? = null

    /**
     * JSON "body" lands in message.
     */
    @SerializedName("body")
    var message: String? = null

    @SerializedName("close_btn")
    var closeBtn: String? = null

    @SerializedName("action_btn")
    var actionBtn: String? = null

    @SerializedName("portrait")
    var portrait: String? = null

    @SerializedName("landscape")
    var landscape: String? = null

    @SerializedName("close_button_show_timeout")
    var showButtonTimeout: Int? = null
}
