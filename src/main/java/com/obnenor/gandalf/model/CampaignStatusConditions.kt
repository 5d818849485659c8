package com.obnenor.gandalf.model

import com.obnenor.gandalf.model.config.AuthorizationStatus
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState
import com.google.gson.annotations.SerializedName

/**
 * Each condition lists the user states the campaign is shown to, e.g. {"statuses": ["inactive"]}.
 * An empty list is no condition and suits every user.
 */
data class CampaignSubscriptionStatus(
    @SerializedName("statuses")
    val statuses: List<SubscriptionState> = emptyList()
) {
    fun isCorresponded(state: SubscriptionState) = statuses.isEmpty() || state in statuses
}

data class CampaignInAppStatus(
    @SerializedName("statuses")
    val statuses: List<InAppStatus> = emptyList()
) {
    fun isCorresponded(status: InAppStatus) = statuses.isEmpty() || status in statuses
}

data class CampaignAuthorizationStatus(
    @SerializedName("statuses")
    val statuses: List<AuthorizationStatus> = emptyList()
) {
    fun isCorresponded(status: AuthorizationStatus) = statuses.isEmpty() || status in statuses
}
