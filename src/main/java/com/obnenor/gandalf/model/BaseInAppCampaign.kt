/*
 * Wraps an in-app campaign's nested campaigns and derives from them, on each read, its product
 * list and the child campaigns keyed by product id.
 */
package com.obnenor.gandalf.model

open class BaseInAppCampaign(
    type: CampaignType,
    info: CampaignInfo,
    nestedCampaigns: List<InAppNestedCampaign>
) : Campaign(info, type) {
    /**
     * Internal and mutable; both getters below read it afresh each time.
     */
    internal var nestedCampaigns: List<InAppNestedCampaign> = nestedCampaigns

    val products: List<InAppProduct>
        get() = nestedCampaigns.map { InAppProduct.createFrom(it) }

    override val childCampaigns: List<ChildCampaign>
        get() {
            return nestedCampaigns.map { campaign ->
                ChildCampaign(
                    id = campaign.productId,
                    name = campaign.name
                )
            }
        }
}
