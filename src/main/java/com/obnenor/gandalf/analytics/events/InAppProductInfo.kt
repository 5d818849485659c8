/*
 * Carries the product fields that InAppAnalyticsEvent.create copies, with the price kept as text.
 */
package com.obnenor.gandalf.analytics.events

data class InAppProductInfo(val productId: String, val price: String, val currency: String)
