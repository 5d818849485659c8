package com.obnenor.gandalf.network.model

import com.obnenor.gandalf.model.CampaignsContext
import com.google.gson.annotations.SerializedName

/**
 * JSON-RPC answers: the data sits under "result", e.g. {"jsonrpc":"2.0","id":"1","result":{"token":"t"}}.
 */
class TokenResponse(@SerializedName("result") private val result: Result? = null) {
    val token: String? get() = result?.token

    class Result(@SerializedName("token") val token: String? = null)
}

class ContextResponse(@SerializedName("result") private val result: Result? = null) {
    /**
     * Throws when the answer holds no context, so the request fails instead of clearing campaigns.
     */
    val context: CampaignsContext
        get() = result?.context ?: throw IllegalStateException("Context response without context.")

    class Result(@SerializedName("context") val context: CampaignsContext? = null)
}

class StoreResponse(@SerializedName("result") private val result: Result? = null) {
    val success: Boolean get() = result?.success == true

    class Result(@SerializedName("success") val success: Boolean = false)
}

/**
 * A JSON-RPC error answer: {"jsonrpc":"2.0","id":"1","error":{"code":-32001,"message":"..."}}.
 */
class ErrorResponse(@SerializedName("error") val error: Error? = null) {

    class Error(
        @SerializedName("code") val code: Int = 0,
        @SerializedName("message") val message: String? = null
    )
}

/**
 * The JSON-RPC error code (server-defined range) of a missing, unknown or expired token.
 */
const val INVALID_TOKEN_ERROR_CODE = -32001

val ErrorResponse.invalidTokenError: Boolean
    get() = error?.code == INVALID_TOKEN_ERROR_CODE
