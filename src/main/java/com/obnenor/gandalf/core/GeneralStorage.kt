/*
 * Keeps the SDK's settings and user state in one private SharedPreferences file. Each property
 * reads its key on every get, with a fallback when the key is absent, and writes through the edit
 * helper on set. Construction records the install version and launch time only once, so later app
 * versions still see the first ones. The session count is tied to versionName: it reads zero until
 * the stored version matches the running one.
 */
package com.obnenor.gandalf.core

import android.content.Context
import android.content.SharedPreferences
import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.obnenor.gandalf.network.Environment

/**
 * SDK settings and user state kept in SharedPreferences, so they survive restarts. [versionName] is
 * the running app version.
 */
class GeneralStorage(context: Context, private val versionName: String) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    init {
        // Only the first construction ever records the install version and launch time.
        if (!prefs.contains(KEY_FIRST_VERSION)) {
            // Both values go into one editor, so a launch time is never stored without its
            // version.
            edit {
                putString(KEY_FIRST_VERSION, versionName)
                putLong(KEY_FIRST_LAUNCH_TIME, System.currentTimeMillis())
            }
        }
    }

    /**
     * Falls back to the running version only when the key is missing, which the init block
     * prevents.
     */
    val firstInstalledVersion: String
        get() = prefs.getString(KEY_FIRST_VERSION, null) ?: versionName

    /**
     * Epoch milliseconds of the first launch.
     */
    val firstLaunchTime: Long
        get() = prefs.getLong(KEY_FIRST_LAUNCH_TIME, 0)

    /**
     * Stored by enum name. A stored name that matches no Environment constant makes valueOf throw
     * IllegalArgumentException.
     */
    var environment: Environment
        get() = prefs.getString(KEY_ENVIRONMENT, null)?.let(Environment::valueOf) ?: Environment.PROD
        set(value) = edit { putString(KEY_ENVIRONMENT, value.name) }

    /**
     * Setting null removes the key, since putString with null acts as remove.
     */
    var referrerId: String?
        get() = prefs.getString(KEY_REFERRER_ID, null)
        set(value) = edit { putString(KEY_REFERRER_ID, value) }

    /**
     * Statuses are kept as raw strings; an unset one reads as the inactive value.
     */
    var subscriptionState: String
        get() = prefs.getString(KEY_SUBSCRIPTION_STATE, null) ?: SubscriptionState.INACTIVE.stringValue
        set(value) = edit { putString(KEY_SUBSCRIPTION_STATE, value) }

    var inAppStatus: String
        get() = prefs.getString(KEY_IN_APP_STATUS, null) ?: InAppStatus.NEVER_PURCHASED.stringValue
        set(value) = edit { putString(KEY_IN_APP_STATUS, value) }

    var authorizationStatus: String
        get() = prefs.getString(KEY_AUTHORIZATION_STATUS, null) ?: AuthorizationStatus.UNKNOWN.stringValue
        set(value) = edit { putString(KEY_AUTHORIZATION_STATUS, value) }

    /**
     * Reads true until it is first set.
     */
    var supportABTesting: Boolean
        get() = prefs.getBoolean(KEY_SUPPORT_AB_TESTING, true)
        set(value) = edit { putBoolean(KEY_SUPPORT_AB_TESTING, value) }

    /**
     * A copy: changing it changes nothing until it is assigned back.
     */
    var purchasedProducts: Set<String>
        get() = prefs.getStringSet(KEY_PURCHASED_PRODUCTS, null)?.toSet() ?: emptySet()
        set(value) = edit { putStringSet(KEY_PURCHASED_PRODUCTS, value) }

    /**
     * Empty when there is no token.
     */
    var authToken: String
        get() = prefs.getString(KEY_AUTH_TOKEN, null) ?: ""
        set(value) = edit { putString(KEY_AUTH_TOKEN, value) }

    /**
     * After this, authToken reads as the empty string, the same as when no token was ever stored.
     */
    fun removeAuthToken() = edit { remove(KEY_AUTH_TOKEN) }

    /**
     * The language the stored token was issued for; empty before the first token.
     */
    var languageConfig: String
        get() = prefs.getString(KEY_LANGUAGE_CONFIG, null) ?: ""
        set(value) = edit { putString(KEY_LANGUAGE_CONFIG, value) }

    var clientId: String?
        get() = prefs.getString(KEY_CLIENT_ID, null)
        set(value) = edit { putString(KEY_CLIENT_ID, value) }

    /**
     * Sessions started under the running app version; a stored count of another version reads 0.
     */
    var versionSessionCount: Int
        get() = if (prefs.getString(KEY_SESSION_VERSION, null) == versionName) {
            // For example, after an update from 1.0 to 1.1 the stored version is still 1.0, so
            // this branch is skipped and the count reads 0.
            prefs.getInt(KEY_VERSION_SESSION_COUNT, 0)
        } else 0
        set(value) = edit {
            // The running version is written together with the count, so setting 1 after that
            // update replaces both the old count and the old version.
            putString(KEY_SESSION_VERSION, versionName)
            putInt(KEY_VERSION_SESSION_COUNT, value)
        }

    /**
     * Changes take effect in memory at once, so getters see them, but apply writes to disk in the
     * background. Each setter uses its own editor.
     */
    private fun edit(block: SharedPreferences.Editor.() -> Unit) = prefs.edit().apply(block).apply()

    /**
     * Renaming any of these keys loses the values already stored under the old name on installed
     * apps.
     */
    private companion object {
        const val PREFS_NAME = "gandalf.general.prefs"
        const val KEY_FIRST_VERSION = "first_installed_version"
        const val KEY_FIRST_LAUNCH_TIME = "first_launch_time"
        const val KEY_ENVIRONMENT = "environment"
        const val KEY_REFERRER_ID = "referrer_id"
        const val KEY_SUBSCRIPTION_STATE = "subscription_state"
        const val KEY_IN_APP_STATUS = "in_app_status"
        const val KEY_AUTHORIZATION_STATUS = "authorization_status"
        const val KEY_SUPPORT_AB_TESTING = "support_ab_testing"
        const val KEY_PURCHASED_PRODUCTS = "purchased_products"
        const val KEY_AUTH_TOKEN = "auth_token"
        const val KEY_LANGUAGE_CONFIG = "language_config"
        const val KEY_CLIENT_ID = "client_id"
        const val KEY_SESSION_VERSION = "session_version"
        const val KEY_VERSION_SESSION_COUNT = "version_session_count"
    }
}
