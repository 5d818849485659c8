package com.obnenor.gandalf.network.model

import com.google.gson.annotations.SerializedName

/**
 * A JSON-RPC 2.0 request. Gson leaves out a null params, so a call without params sends none.
 */
data class JSONRPCPayload(
    @SerializedName("id") val id: String,
    @SerializedName("method") val method: String,
    @SerializedName("params") val params: Params? = null
) {
    @SerializedName("jsonrpc")
    val jsonrpc: String = "2.0"
}
