/*
 * Gives callers an auth token, either the stored one or a fresh one fetched over the network.
 * While one fetch is in flight, later requests are queued, and that single fetch answers all of
 * them. A caller whose token was rejected reports it through shouldReissueToken, and the next
 * fetch then asks the server to reissue the stored token instead of requesting a new one. The
 * stored token is dropped on the first session of a version and whenever the configured language
 * changes. Network work runs on the io scheduler, and results are handled on the Android main
 * thread, where the state and the queue are updated.
 */
package com.obnenor.gandalf.network

import com.obnenor.gandalf.core.GandalfConfig
import com.obnenor.gandalf.core.GeneralStorage
import com.obnenor.gandalf.network.model.JSONRPCPayload
import com.obnenor.gandalf.network.model.TokenResponse
import com.obnenor.gandalf.session.SessionCounter
import com.obnenor.gandalf.session.isFirst
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.CopyOnWriteArrayList

import retrofit2.HttpException

internal class AuthorizationManager(
    var client: NetworkClient,
    private val storage: GeneralStorage,
    private val config: GandalfConfig,
    sessionCounter: SessionCounter
) {

    enum class State {
        IDLE, LOADING
    }

    /**
     * Set by shouldReissueToken(token) and cleared only by onSuccess, so after a failed reissue
     * the next fetch tries to reissue again.
     */
    private var shouldReissueToken = false

    private val currentToken: String
        get() = storage.authToken

    /**
     * LOADING means a request is in flight; processTokenResponse sets it back to IDLE before any
     * callback runs.
     */
    @Volatile
    private var state: State = State.IDLE
    /**
     * Callbacks waiting for the request in flight; each one is called exactly once, by onSuccess
     * or onFailure.
     */
    private val callbacks = CopyOnWriteArrayList<(Result<String>) -> Unit>()

    init {
        if (sessionCounter.versionSpecificCounter.isFirst) {
            resetToken()
        }
        // An empty saved language also counts as a change, so the language is saved and the token
        // dropped, and the next token request carries config.language.
        if (storage.languageConfig.isEmpty() || storage.languageConfig != config.language) {
            storage.languageConfig = config.language
            resetToken()
        }
    }

    fun fetchAuthorizationToken(callback: (Result<String>) -> Unit) {
        if (shouldReissueToken) {
            // Reissue needs a stored token; with none, a fresh token is requested instead.
            getNewToken(callback, currentToken.isNotEmpty())
        } else {
            getToken(callback)
        }
    }

    fun shouldReissueToken(token: String) {
        // Example: if "abc" is stored, passing "abc" sets the flag, while a different or empty
        // token clears it, so a rejection of an older token never triggers a reissue.
        shouldReissueToken = token.isNotEmpty() && token == currentToken
    }

    fun resetToken() {
        storage.removeAuthToken()
    }

    private fun getToken(callback: (Result<String>) -> Unit) {
        val token = currentToken
        if (token.isNotEmpty()) {
            callback(Result.success(token))
        } else {
            getNewToken(callback, false)
        }
    }

    private fun getNewToken(callback: (Result<String>) -> Unit, reissue: Boolean) {
        // The callback is queued before the state check, so a caller arriving during LOADING is
        // answered by the running request, even if it asked for the other kind.
        callbacks.add(callback)
        if (state == State.LOADING) {
            return
        }
        state = State.LOADING
        if (reissue) {
            reissueToken()
        } else {
            requestToken()
        }
    }

    private fun requestToken() {
        // On error, the payload is built again from config so the failure message can show what
        // was sent.
        client.requestToken(config)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { processTokenResponse(Result.success(it)) },
                { processTokenResponse(Result.failure(it), requestPayload = tokenRequestPayload(config)) })
    }

    private fun reissueToken() {
        client.reissueToken(currentToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { processTokenResponse(Result.success(it)) },
                { processTokenResponse(Result.failure(it), requestPayload = tokenReissueRequestPayload()) })
    }

    private fun processTokenResponse(result: Result<TokenResponse>, requestPayload: JSONRPCPayload? = null) {
        // Reset first so that callbacks can start a new fetch.
        state = State.IDLE
        if (result.isSuccess) {
            // A successful response with a null token is treated as a failure.
            result.getOrThrow().token?.let(::onSuccess) ?: run {
                onFailure(IllegalStateException("Illegal state: token is empty."))
            }
        } else {
            val error = result.exceptionOrNull()
            // Only HTTP errors that carry a body get the server's error text and the request JSON
            // folded into the message; any other error is passed on unchanged.
            val errorBody = (error as? HttpException)?.response()?.errorBody()
            val requestBody = if (errorBody != null) {
                Gson().toJson(requestPayload)
            } else {
                ""
            }
            val failure = if (error != null && errorBody != null) {
                val errorText = errorBody.string()
                Exception("Error: $errorText. RequestBody: $requestBody")
            } else {
                result.exceptionOrNull()
            }
            onFailure(failure ?: IllegalStateException("Unknown error"))
        }
    }

    private fun onSuccess(token: String) {
        shouldReissueToken = false
        storage.authToken = token
        // Taken off the queue before delivery, so a callback that fetches again waits for that
        // new request.
        val pending = callbacks.toList().also { callbacks.removeAll(it) }
        pending.forEach { callback -> callback(Result.success(token)) }
    }

    private fun onFailure(error: Throwable) {
        // Drained the same way as in onSuccess.
        val pending = callbacks.toList().also { callbacks.removeAll(it) }
        pending.forEach { callback -> callback(Result.failure(error)) }
    }

}
