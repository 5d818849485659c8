/*
 * Shows promo and in-app campaigns as Android dialogs. A creative is either a two-button
 * system-alert dialog or an image loaded with Glide, shown fullscreen or as a popup over a tinted
 * background. The public entry points build the click action and pass it to presentCampaign, which
 * closes any tracked dialog and picks a path by creative type. The presenter tracks one campaign
 * and one dialog at a time, and only closeDialog clears both. Extension members at the end decide
 * click and cancel behaviour by campaign kind and turn opacity percentages into alpha.
 */
package com.obnenor.gandalf.presenter.crosspromo

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.graphics.ColorUtils

import com.obnenor.gandalf.R
import com.obnenor.gandalf.model.Campaign
import com.obnenor.gandalf.model.CreativeBackground
import com.obnenor.gandalf.model.InAppCampaign
import com.obnenor.gandalf.model.InAppProduct
import com.obnenor.gandalf.model.PromoCampaign
import com.obnenor.gandalf.model.PromoDestination
import com.obnenor.gandalf.model.internal.Creative
import com.obnenor.gandalf.model.internal.ImageCreative
import com.obnenor.gandalf.model.internal.SystemAlertCreative
import com.obnenor.gandalf.presenter.CampaignPresenterCallback
import com.obnenor.gandalf.utils.Logger
import com.obnenor.gandalf.utils.extensions.getFullScreenMode
import com.obnenor.gandalf.utils.extensions.getWidth
import com.obnenor.gandalf.utils.extensions.setupInsets
import com.obnenor.gandalf.utils.extensions.setVisible
import com.obnenor.gandalf.utils.extensions.showFullScreen
import com.bumptech.glide.Glide
import com.bumptech.glide.request.transition.Transition

/**
 * Presents image and system_alert campaigns in dialogs.
 *
 * [presentingCampaign] [presentingDialog] keeps current dialog so it closed automatically
 * if user initiates second campaign.
 */
internal class CustomCampaignPresenter(private val popupCreativeAnimationStyle: Int? = null) {
    /**
     * Set only once a creative is actually shown: at once for alerts, after the bitmap arrives for
     * images; null means nothing is tracked.
     */
    private var presentingCampaign: Campaign? = null
    private var presentingDialog: Dialog? = null

    /**
     * Checks only the campaign, so callers still null-check presentingDialog before closing it.
     */
    private fun isCampaignPresented(): Boolean = presentingCampaign != null

    /**
     * The lambda reads campaign.destination when the user clicks, not when the dialog is built.
     */
    fun presentPromoCampaign(
        activity: Activity,
        campaign: PromoCampaign,
        timeout: Int? = null,
        callback: CampaignPresenterCallback,
        redirection: (destination: PromoDestination) -> Unit
    ) = presentCampaign(
        activity,
        campaign,
        campaign.creative,
        timeout,
        callback,
        { redirection(campaign.destination) })

    fun presentInAppCampaign(
        activity: Activity,
        campaign: InAppCampaign,
        timeout: Int? = null,
        callback: CampaignPresenterCallback,
        productClickListener: (product: InAppProduct) -> Unit
    ) {
        // Only the first product is offered; with an empty list the error is logged and no
        // callback fires at all.
        val product = campaign.products.firstOrNull()

        product?.let {
            presentCampaign(
                activity,
                campaign,
                campaign.creative,
                timeout,
                callback,
                { productClickListener(product) }
            )

        } ?: run {
            val msg = "Can't present inApp campaign (${campaign.name}). Product info is missed."
            Logger.logError(msg, IllegalArgumentException(msg))
        }
    }

    /**
     * Does nothing when no dialog is tracked.
     */
    fun closePresentedDialog() {
        presentingDialog?.let { closeDialog(it) }
    }

    private fun presentCampaign(
        activity: Activity,
        campaign: Campaign,
        creative: Creative?,
        loadTimeout: Int? = null,
        callback: CampaignPresenterCallback,
        onClick: () -> Unit
    ) {
        // An image creative loads asynchronously, so the old dialog closes now and the new one
        // appears only after its bitmap arrives.
        if (isCampaignPresented()) {
            presentingDialog?.let { closeDialog(it) }
        }

        // A null creative also lands in the else branch: it is logged, and the callback hears
        // nothing.
        when (creative) {
            is SystemAlertCreative ->
                presentAlertCreative(activity, campaign, creative, callback, onClick)

            is ImageCreative ->
                presentImageCreative(activity, campaign, creative, loadTimeout, callback, onClick)

            else -> {
                val msg = "Can't present campaign (${campaign.name}). Unsupported creative " +
                        "type: $creative"
                Logger.logError(msg, IllegalArgumentException(msg))
            }
        }
    }

    private fun presentAlertCreative(
        activity: Activity,
        campaign: Campaign,
        creative: SystemAlertCreative,
        callback: CampaignPresenterCallback,
        onClick: () -> Unit
    ) {
        // Tracked before show, so a later present call can close this dialog.
        presentingCampaign = campaign
        callback.onCampaignImpression(campaign.type)

        presentingDialog = Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Back press and outside touches do nothing; only the two buttons dismiss the alert.
            setCancelable(false)
            setContentView(R.layout.dialog_system_alert)
            setWindowConstraints(activity, window)

            // With no title, the layout's own text stays.
            if (creative.title != null) {
                findViewById<TextView>(R.id.title).text = creative.title
            }
            findViewById<TextView>(R.id.message).text = creative.message
            findViewById<Button>(R.id.btnYes).text = creative.actionBtn
            findViewById<Button>(R.id.btnNo).text = creative.closeBtn

            findViewById<Button>(R.id.btnYes).setOnClickListener {
                // In-app campaigns keep the alert open after the action button, while promo
                // campaigns close it before the callbacks run.
                if (campaign.shouldCloseOnCampaignClick) {
                    closeDialog(this)
                }
                callback.onCampaignClick(campaign.type)
                onClick.invoke()
            }

            findViewById<Button>(R.id.btnNo).setOnClickListener {
                closeDialog(this)
                callback.onCampaignClose(campaign.type)
            }
        }

        // Only alerts consult the activity's full-screen mode; image creatives always use
        // showFullScreen.
        if (getFullScreenMode(activity)) {
            presentingDialog?.showFullScreen()
        } else {
            presentingDialog?.show()
        }
    }

    private fun setWindowConstraints(context: Context, window: Window?) {
        val maxWidth = context.resources.getDimensionPixelSize(R.dimen.system_alert_max_width)
        val horizontalMargin =
            context.resources.getDimensionPixelSize(R.dimen.system_alert_horizontal_margin)

        // If the window or its manager is null, the dialog keeps its default size.
        window?.windowManager?.let {
            // Example: maxWidth 400, screen 1080, margin 24 gives min(400, 1032) = 400; on a
            // 360-wide screen it gives 312.
            val width = Math.min(maxWidth, getWidth(it) - horizontalMargin * 2)
            window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    private fun presentImageCreative(
        activity: Activity,
        campaign: Campaign,
        creative: ImageCreative,
        loadTimeout: Int? = null,
        callback: CampaignPresenterCallback,
        onClick: () -> Unit
    ) {
        // A null portrait shows nothing, reports nothing and posts no timeout.
        creative.portrait?.let {
            // Both flags are captured by the load lambda and the timeout runnable, so whichever
            // runs first decides the outcome.
            var isTimeout = false
            var isShown = false

            val closeBtnTimeout = creative.showButtonTimeout

            // An image that arrives after the timeout is dropped, because the failure has already
            // been reported.
            activity.loadImageResource(it) { bitmapImage: Bitmap ->
                if (isTimeout) return@loadImageResource

                isShown = true
                // A dialog shown while this image loaded is closed, so only one stays tracked.
                presentingDialog?.let { closeDialog(it) }
                presentingCampaign = campaign
                callback.onCampaignImpression(campaign.type)

                showImageCreative(
                    activity, campaign, creative, bitmapImage, closeBtnTimeout, callback, onClick
                )
            }

            // Without a timeout the presenter waits for the image indefinitely.
            if (loadTimeout == null) return

            // Seconds become milliseconds, for example 5 gives 5000 ms; if the image was already
            // shown, the runnable only sets the flag.
            Handler().postDelayed({
                isTimeout = true
                if (!isShown) {
                    callback.onCampaignImpressionFail(campaign.type, "Timeout")
                }
            }, loadTimeout * 1000L)
        }
    }

    private fun showImageCreative(
        activity: Activity,
        campaign: Campaign,
        creative: ImageCreative,
        bitmapImage: Bitmap,
        closeBtnTimeout: Int,
        callback: CampaignPresenterCallback,
        onClick: () -> Unit
    ) {
        // isFullscreen is true when there is no background or its opacity is 100.
        val dialog =
            if (creative.isFullscreen()) createFullscreenCreative(activity)
            else createPopupCreative(activity, creative.background)

        // Nothing dismisses the dialog until the close button shows up below.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        dialog.findViewById<ImageView>(R.id.imageView).setImageBitmap(bitmapImage)
        dialog.findViewById<ImageView>(R.id.imageView).setOnClickListener {
            if (campaign.shouldCloseOnCampaignClick) {
                closeDialog(dialog)
            }
            callback.onCampaignClick(campaign.type)
            onClick.invoke()
        }

        dialog.findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            closeDialog(dialog)
            callback.onCampaignClose(campaign.type)
        }

        // A value of 0 shows the close button at once; 3 shows it after 3000 ms. Only then can
        // promo campaigns be cancelled with back.
        if (closeBtnTimeout == 0) {
            dialog.findViewById<ImageView>(R.id.btnClose).visibility = View.VISIBLE
            dialog.setCancelable(campaign.isCancelable)
        } else {
            dialog.findViewById<ImageView>(R.id.btnClose)?.postDelayed({
                dialog.findViewById<ImageView>(R.id.btnClose)?.setVisible(true)
                dialog.setCancelable(campaign.isCancelable)
            }, closeBtnTimeout * 1000L)
        }

        // Tracked before show, so closeDialog and closePresentedDialog can reach it.
        presentingDialog = dialog

        presentingDialog?.showFullScreen()

        presentingDialog?.let { dialog ->
            dialog.findViewById<RelativeLayout>(R.id.content)?.let { view ->
                // keep the close button below the top inset
                view.setupInsets { statusBarHeight ->
                    if (statusBarHeight > 0) {
                        // The status bar height becomes the button's top padding; the start, end
                        // and bottom paddings are copied from the content view, not from the
                        // button.
                        view.findViewById<ImageView>(R.id.btnClose).setPaddingRelative(
                            view.paddingStart,
                            statusBarHeight,
                            view.paddingEnd,
                            view.paddingBottom
                        )
                    }
                }
            }
        }
    }

    private fun createFullscreenCreative(activity: Activity): Dialog {
        // The fullscreen theme fills the screen with the image layout.
        return Dialog(
            // full screen background
            activity,
            android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen
        ).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_fullscreen_image)
        }
    }

    private fun createPopupCreative(activity: Activity, background: CreativeBackground?): Dialog {
        // The popup also uses a fullscreen theme, so the tinted window background covers the
        // screen behind the popup content.
        return Dialog(
            // full screen background
            activity,
            android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen
        ).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_popup_image)

            background?.let {
                // A background with no color defaults to black.
                val backgroundColor = Color.parseColor(background.color ?: "#000000")
                val alpha = background.alpha
                // For example, opacity 50 gives alpha 50*255/100 = 127.
                val colorInt = ColorUtils.setAlphaComponent(backgroundColor, alpha)

                window?.setBackgroundDrawable(ColorDrawable(colorInt))

                // The animation style is applied only when a background is given.
                popupCreativeAnimationStyle?.let { styleId ->
                    window?.attributes?.windowAnimations = styleId
                }
            }
        }
    }

    /**
     * Exceptions from dismiss are logged and swallowed, and tracking is cleared anyway so later
     * campaigns are not blocked.
     */
    private fun closeDialog(dialog: DialogInterface) {
        try {
            dialog.dismiss()
        } catch (e: Exception) {
            Logger.logError("Error while closing dialog.", e)
        }
        // Clears tracking even when the passed dialog is not the tracked one.
        presentingCampaign = null
        presentingDialog = null
    }
}

/**
 * Only promo campaigns close on click; in-app dialogs stay open after a product click.
 */
internal val Campaign.shouldCloseOnCampaignClick
    get() = this is PromoCampaign

/**
 * Decides whether back press may cancel an image dialog once its close button is visible.
 */
internal val Campaign.isCancelable
    get() = this is PromoCampaign

/**
 * result runs only from onResourceReady, so a failed load never calls it; without a timeout, no
 * callback fires for that campaign.
 */
internal fun Context.loadImageResource(imageUrl: String,
                                       result: (Bitmap) -> Unit) {
    Glide.with(this)
        .asBitmap()
        .load(imageUrl)
        .into(object : CustomBitmapTarget() {
            override fun onResourceReady(resource: Bitmap,
                                         transition: Transition<in Bitmap>?) {
                result(resource)
            }
        })
}

private const val opacityDivider = 100

/**
 * Integer math maps 0 to 0, 50 to 127 and 100 to 255.
 */
internal val CreativeBackground.alpha: Int
    get() = opacity * 255 / opacityDivider

/**
 * Full opacity or no background selects the fullscreen layout; anything else uses the popup.
 */
internal fun ImageCreative.isFullscreen(): Boolean {
    return background == null || background?.opacity == 100
}
