/*
 * Retrofit builds this call from its annotations: it posts the payload as the JSON body and
 * returns the decoded answer as one Observable.
 */
package com.obnenor.gandalf.network.api

import com.obnenor.gandalf.network.model.ContextResponse
import com.obnenor.gandalf.network.model.JSONRPCPayload
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * JSON-RPC method getContext, authorized with "JWT <token>".
 */
internal interface ContextApi {

    /**
     * Resolved against the Retrofit base URL.
     */
    @POST("context")
    fun getCampaignsContext(
        @Header("Authorization") authorization: String,
        @Body payload: JSONRPCPayload
    ): Observable<ContextResponse>
}
