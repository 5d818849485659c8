/*
 * Reduces a promo destination to a kind and one string: the package name for an app, the URL for a
 * link.
 */
package com.obnenor.gandalf.plugin.model.campaigns

import com.obnenor.gandalf.model.PromoApp
import com.obnenor.gandalf.model.PromoDestination
import com.obnenor.gandalf.model.PromoLink

internal data class GDFPromoDestination(val type: GDFDestinationType, val value: String) {
    companion object {
        /**
         * With no else branch, this compiles only while PromoApp and PromoLink cover every
         * PromoDestination; a new subtype needs a branch here.
         */
        fun from(destination: PromoDestination) =
            when (destination) {
                is PromoApp -> GDFPromoDestination(GDFDestinationType.Application, destination.packageName)
                is PromoLink -> GDFPromoDestination(GDFDestinationType.Link, destination.url)
            }
    }
}
