/*
 * Wraps the Retrofit token, context and analytics APIs; the Retrofit instance and each API are
 * created lazily on first use. The token and context calls build their JSON-RPC payloads with the
 * request factory functions and retry on error, while store does not. Reissue and campaign calls
 * send the token as a "JWT <token>" authorization header, but store passes the token exactly as
 * given.
 */
package com.obnenor.gandalf.network

import com.obnenor.gandalf.core.GandalfConfig
import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.network.api.AnalyticsApi
import com.obnenor.gandalf.network.api.ContextApi
import com.obnenor.gandalf.network.api.TokenApi
import com.obnenor.gandalf.network.model.JSONRPCPayload
import com.obnenor.gandalf.network.model.StoreResponse
import com.obnenor.gandalf.network.model.TokenResponse

import io.reactivex.Observable

import retrofit2.Retrofit

internal class NetworkClient(private val environment: Environment) {

    private val client: Retrofit by lazy {
        RestClientBuilder(baseUrl = environment.url).build()
    }

    private val tokenApi: TokenApi by lazy {
        client.create(TokenApi::class.java)
    }

    private val contextApi: ContextApi by lazy {
        client.create(ContextApi::class.java)
    }

    private val analyticsApi: AnalyticsApi by lazy {
        client.create(AnalyticsApi::class.java)
    }

    fun requestToken(config: GandalfConfig): Observable<TokenResponse> {
        // retry(3) resubscribes up to three times after the first failure, so up to four attempts
        // are made, and only the last error reaches the subscriber.
        return tokenApi.getToken(tokenRequestPayload(config)).retry(RETRY_ATTEMPTS_NUMBER)
    }

    fun reissueToken(authToken: String): Observable<TokenResponse> {
        return tokenApi.reissueToken(
            authorization = getAuthorizationHeader(authToken),
            payload = tokenReissueRequestPayload()
        ).retry(RETRY_ATTEMPTS_NUMBER)
    }

    fun requestCampaigns(authToken: String, supportABTesting: Boolean): Observable<CampaignsContext> {
        // The response is mapped to its context field, so callers get only the CampaignsContext.
        return contextApi.getCampaignsContext(
            authorization = getAuthorizationHeader(authToken),
            payload = contextRequestPayload(supportABTesting = supportABTesting)
        ).retry(RETRY_ATTEMPTS_NUMBER).map { it.context }
    }

    fun store(authToken: String, payload: JSONRPCPayload): Observable<StoreResponse> {
        // No retry here, and the token is passed without the "JWT" prefix.
        return analyticsApi.store(authToken, payload)
    }

    private fun getAuthorizationHeader(token: String): String {
        return "JWT $token"
    }

    companion object {
        const val RETRY_ATTEMPTS_NUMBER = 3L
    }

}
