package com.obnenor.gandalf.model.internal

import com.google.gson.annotations.SerializedName

/**
 * Referrer ids a campaign is limited to (include) or kept from (exclude).
 */
data class ReferrerLimits(val include: List<String>, val exclude: List<String>)

/**
 * Product ids a campaign's audience is chosen by; an empty list sets no condition.
 */
data class PurchaseLimits(
    @SerializedName("include_if_any_purchased")
    val includeIfAnyPurchased: List<String> = emptyList(),
    @SerializedName("exclude_if_any_purchased")
    val excludeIfAnyPurchased: List<String> = emptyList(),
    @SerializedName("include_if_all_purchased")
    val includeIfAllPurchased: List<String> = emptyList(),
    @SerializedName("exclude_if_all_purchased")
    val excludeIfAllPurchased: List<String> = emptyList()
)

/**
 * With an include list the referrer id must be in it (so a missing id fails); an id in the
 * exclude list fails.
 */
internal fun isCorresponds(limits: ReferrerLimits, referrerId: String?): Boolean =
    (limits.include.isEmpty() || referrerId in limits.include) && referrerId !in limits.exclude

internal fun isCorresponds(limits: PurchaseLimits, purchasedProducts: Set<String>): Boolean =
    limits.isCorresponds(purchasedProducts)

/**
 * The user suits the campaign when they bought at least one product of include-if-any, every
 * product of include-if-all, none of exclude-if-any, and not every one of exclude-if-all.
 */
@JvmName("isCorrespondsPurchases")
internal fun PurchaseLimits.isCorresponds(purchasedProducts: Set<String>): Boolean =
    (includeIfAnyPurchased.isEmpty() || includeIfAnyPurchased.any { it in purchasedProducts }) &&
        purchasedProducts.containsAll(includeIfAllPurchased) &&
        excludeIfAnyPurchased.none { it in purchasedProducts } &&
        (excludeIfAllPurchased.isEmpty() || !purchasedProducts.containsAll(excludeIfAllPurchased))
