/*
 * Holds one EventsMap of pending analytics events under the name "analytics_events" in an
 * "analytics" folder of the app cache; writes through save run one at a time.
 */
package com.obnenor.gandalf.analytics

import android.content.Context
import com.obnenor.gandalf.analytics.events.EventsMap
import com.obnenor.gandalf.utils.FileStorage
import com.obnenor.gandalf.utils.appendPath

class AnalyticsStorage(context: Context) : FileStorage(context.cacheDir.absolutePath.appendPath("analytics")) {

    val unsentEvents: EventsMap?
        get() = load(EventsMap::class.java, "analytics_events")

    @Synchronized
    fun save(events: EventsMap) {
        save(events, "analytics_events")
    }
}
