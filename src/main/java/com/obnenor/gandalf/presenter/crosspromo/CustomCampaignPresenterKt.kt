package com.obnenor.gandalf.presenter.crosspromo

import android.content.Context
import android.graphics.Bitmap
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CreativeBackground
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.internal.ImageCreative
import com.bumptech.glide.Glide
import com.bumptech.glide.request.transition.Transition

internal val Campaign.shouldCloseOnCampaignClick
    get() = this is PromoCampaign

internal val Campaign.isCancelable
    get() = this is PromoCampaign

internal fun Context.loadImageResource(imageUrl: String,
                                       result: (Bitmap) -> Unit) {
    Glide.with(this)
        .asBitmap()
        .load(imageUrl)
        .into(object : CustomBitmapTarget() {
            // This runs only on success. A failed load never calls result.
            override fun onResourceReady(resource: Bitmap,
                                         transition: Transition<in Bitmap>?) {
                result(resource)
            }
        })
}

private const val opacityDivider = 100

/**
 * Maps opacity in percent to 0–255 using integer division, e.g. 50 * 255 / 100 = 127.
 */
internal val CreativeBackground.alpha: Int
    get() = opacity * 255 / opacityDivider

internal fun ImageCreative.isFullscreen(): Boolean {
    // With no background, or with a background at exactly 100 opacity, the creative counts as
    // fullscreen.
    return background == null || background?.opacity == 100
}
