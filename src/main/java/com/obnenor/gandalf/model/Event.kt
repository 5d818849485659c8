/*
 * An event definition read by Gson: a required id, optional global, session and app-version
 * positioning, and parameters.
 */
package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.internal.EventParam
import com.google.gson.annotations.SerializedName

open class Event {
    /**
     * lateinit, so reading id when the JSON lacked "id" throws
     * UninitializedPropertyAccessException.
     */
    @SerializedName("id")
    lateinit var id: String

    @SerializedName("global")
    var globalPositioning: Positioning? = null

    @SerializedName("session")
    var sessionPositioning: Positioning? = null

    @SerializedName("app_version")
    var versionPositioning: Positioning? = null

    @SerializedName("params")
    var params: List<EventParam>? = null
}
