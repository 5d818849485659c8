package com.obnenor.gandalf.core

import com.obnenor.gandalf.model.CampaignImpression

/**
 * An impression that was shown, with the epoch milliseconds it was shown at.
 */
internal class PresentedCampaignImpression(val impression: CampaignImpression, val timestamp: Long)
