package com.obnenor.gandalf.analytics

/**
 * True when the event concerns everything a campaign showed, so each child campaign gets it too;
 * clicks, purchases and ads concern one campaign only.
 */
internal val AnalyticsTracker.CampaignEvent.shouldTrackChildCampaigns: Boolean
    get() = this == AnalyticsTracker.CampaignEvent.IMPRESSION ||
            this == AnalyticsTracker.CampaignEvent.IMPRESSION_FAIL
