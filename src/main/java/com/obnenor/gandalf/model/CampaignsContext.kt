package com.obnenor.gandalf.model

import com.google.gson.annotations.SerializedName

/**
 * Object that contains campaign models, native elements, limits and content.
 */
class CampaignsContext {
    /**
     * List of serialized campaign models. To get all actual campaigns please use the property 'campaigns'
     */
    @SerializedName("campaigns")
    var campaignModels: List<CampaignModel>? = null
    /**
     * List of serialized native elements related to campaigns.
     */
    @SerializedName("native_elements")
    var elementModels: List<NativeElement>? = null

    @SerializedName("limits")
    var limits: Limits? = null

    /**
     * The empty default holds when "content" is absent, but an explicit JSON null still overwrites
     * it despite the non-null type.
     */
    @SerializedName("content")
    var content: Map<String, List<ContentItem>> = emptyMap()

    /**
     *  List of campaign objects created from the campaign models.
     */
    val campaigns: List<Campaign>?
        get() = campaignModels?.map { Campaign.createFromModel(it) }

    /**
     * Map of native element names to the names of their params.
     */
    val nativeElements: Map<String, List<String>>
        get() = elementModels?.associate { Pair(it.name, it.params?.map { p -> p.name }.orEmpty()) } ?: emptyMap()

    /**
     * Only elements whose type equals "spot" exactly, case included, are listed; a null
     * elementModels gives an empty list.
     */
    val spots: List<String>
        get() = elementModels?.filter { it.type == "spot" }?.map { it.name } ?: emptyList()
}
