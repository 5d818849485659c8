/*
 * An event as the context lists it, with its param names. InvalidNativeElementEvent reports events
 * that do not match it.
 */
package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

class NativeElement {
    @SerializedName("name")
    lateinit var name: String

    @SerializedName("type")
    var type: String? = null

    @SerializedName("params")
    var params: List<Param>? = null

    class Param {
        @SerializedName("name")
        lateinit var name: String
    }
}
