package com.obnenor.gandalf.session

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.obnenor.gandalf.core.GeneralStorage

/**
 * Starts a session when the app's first activity resumes (or at [start], when an activity is
 * already in front), and a new one when an activity resumes after the app stayed away longer than
 * the [SessionTracker] interval.
 */
class SessionCounter(
    private val context: Context,
    storage: GeneralStorage,
    private val tracker: SessionTracker
) {
    val versionSpecificCounter = VersionSessionCounter(storage)

    private var isStarted = false
    private var pausedAt: Long? = null

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) = onResumed()
        override fun onActivityPaused(activity: Activity) {
            pausedAt = System.currentTimeMillis()
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityStarted(activity: Activity) = Unit
        override fun onActivityStopped(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        override fun onActivityDestroyed(activity: Activity) = Unit
    }

    fun start() {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(callbacks)
        // Started from an activity that has already resumed, no resume would start the session.
        val process = RunningAppProcessInfo().also(ActivityManager::getMyMemoryState)
        if (process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) onResumed()
    }

    private fun onResumed() {
        // A pause followed by a resume of another activity of the app is not an absence.
        val awaySince = pausedAt
        pausedAt = null
        if (!isStarted || (awaySince != null && tracker.isIntervalExpired(awaySince, System.currentTimeMillis()))) {
            isStarted = true
            versionSpecificCounter.increment()
            tracker.onSessionStart()
        }
    }
}

/**
 * Counts the sessions started under the running app version; the count is kept in storage and
 * starts again from 0 when the version changes.
 */
class VersionSessionCounter internal constructor(private val storage: GeneralStorage) {
    val count: Int
        get() = storage.versionSessionCount

    internal var hasStartedSession = false
        private set

    internal fun increment() {
        storage.versionSessionCount = count + 1
        hasStartedSession = true
    }
}

/**
 * True while the current session is the first of this app version. Before this process starts its
 * first session it answers for the session about to start, so code built at launch sees true
 * exactly when no session has run under this version yet.
 */
val VersionSessionCounter.isFirst: Boolean
    get() = count == if (hasStartedSession) 1 else 0
