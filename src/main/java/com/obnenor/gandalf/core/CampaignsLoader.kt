/*
 * Fetches an authorization token, then requests the campaigns context on the IO scheduler and
 * hands the result to onCampaignsLoaded on the main thread. The volatile state flag makes load()
 * ignore calls while a cycle is in flight. Success, a token failure, a non-HTTP error and an
 * unrecognised HTTP error each set it back to IDLE. When an HTTP error body reports an invalid
 * token, the token is marked for reissue and the whole fetch-and-request cycle restarts without
 * leaving LOADING.
 */
package com.obnenor.gandalf.core

import com.obnenor.gandalf.model.CampaignsContext
import com.obnenor.gandalf.model.config.User
import com.obnenor.gandalf.network.AuthorizationManager
import com.obnenor.gandalf.network.NetworkClient
import com.obnenor.gandalf.network.model.ErrorResponse
import com.obnenor.gandalf.network.model.invalidTokenError
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.utils.extensions.parseJsonString
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.HttpException

internal class CampaignsLoader(
  var client: NetworkClient,
  private val authManager: AuthorizationManager,
  private val user: User,
) {

  var onCampaignsLoaded: ((CampaignsContext) -> Unit)? = null

  @Volatile
  private var state: State = State.IDLE

  fun load() {
    // Calls made while a cycle is in flight are dropped, not queued, so a caller relies on the
    // listener already set for the running cycle.
    if (state == State.LOADING) return

    state = State.LOADING
    reloadCampaigns()
  }

  private fun reloadCampaigns() {
    authManager.fetchAuthorizationToken { result ->
      result.fold(
        onSuccess = { token -> requestCampaigns(token) },
        onFailure = { error ->
          Logger.logError("Failed to fetch authorization token.", error)
          this.state = State.IDLE
        }
      )
    }
  }

  private fun requestCampaigns(token: String) {
    client
      .requestCampaigns(token, user.supportABTesting)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        { campaignsContext ->
          onCampaignsLoaded?.invoke(campaignsContext)
          // The listener runs before state resets, so a load() made from inside the callback is
          // ignored.
          state = State.IDLE
        },
        { error ->
          if (error is HttpException) {
            val response = error.response()
            // Only HTTP errors carry a body to inspect; a null response gives a null body, which
            // leads to IDLE.
            processErrorResponse(token, response?.errorBody())
          } else {
            Logger.logError("Failed to request context.", error)
            state = State.IDLE
          }
        }
      )
  }

  private fun processErrorResponse(token: String, errorBody: ResponseBody?) {
    // string() reads the body once; a null body yields a null errorResponse and the method falls
    // through to IDLE.
    val errorResponse =
      errorBody?.let { Gson().parseJsonString(it.string(), ErrorResponse::class.java) }
    // The retry keeps state at LOADING, so outside load() calls stay blocked until the retried
    // cycle finishes.
    if (errorResponse?.invalidTokenError == true) {
      authManager.shouldReissueToken(token)
      reloadCampaigns()
      return
    }
    state = State.IDLE
  }

  enum class State {
    IDLE,
    LOADING
  }
}
