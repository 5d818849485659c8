package com.obnenor.gandalf.network.api

import com.obnenor.gandalf.network.model.JSONRPCPayload
import com.obnenor.gandalf.network.model.TokenResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * JSON-RPC methods getToken and reissueToken; a reissue sends the old token as "JWT <token>".
 */
internal interface TokenApi {

    @POST("auth")
    fun getToken(@Body payload: JSONRPCPayload): Observable<TokenResponse>

    @POST("auth")
    fun reissueToken(
        @Header("Authorization") authorization: String,
        @Body payload: JSONRPCPayload
    ): Observable<TokenResponse>
}
