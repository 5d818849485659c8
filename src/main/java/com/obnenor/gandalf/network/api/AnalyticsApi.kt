package com.obnenor.gandalf.network.api

import com.obnenor.gandalf.network.model.JSONRPCPayload
import com.obnenor.gandalf.network.model.StoreResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * JSON-RPC method store; the Authorization header carries the bare token, without "JWT ".
 */
internal interface AnalyticsApi {

    @POST("analytics")
    fun store(
        @Header("Authorization") authorization: String,
        @Body payload: JSONRPCPayload
    ): Observable<StoreResponse>
}
