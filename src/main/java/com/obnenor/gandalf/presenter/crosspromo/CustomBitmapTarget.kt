/*
 * A bare Glide `Bitmap` target, whose subclasses only need to handle the loaded bitmap. Every
 * lifecycle and load callback here does nothing.
 */
package com.obnenor.gandalf.presenter.crosspromo

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target

internal abstract class CustomBitmapTarget(
    private val width: Int = Target.SIZE_ORIGINAL,
    private val height: Int = Target.SIZE_ORIGINAL
) : Target<Bitmap> {

    /**
     * Stores the request Glide attaches, so Glide can get it back later to clear or reuse it.
     */
    private var request: Request? = null

    override fun getRequest() = request
    override fun setRequest(request: Request?) {
        this.request = request
    }

    override fun onStop() {}

    override fun onDestroy() {}

    /**
     * Reports the fixed size right away. The default `SIZE_ORIGINAL` asks Glide to load the image
     * at its own dimensions.
     */
    override fun getSize(cb: SizeReadyCallback) {
        cb.onSizeReady(width, height)
    }

    override fun onLoadStarted(placeholder: Drawable?) {}

    override fun onLoadFailed(errorDrawable: Drawable?) {}

    override fun onStart() {}

    /**
     * `getSize` answers at once and keeps no callback, so there is nothing here to remove.
     */
    override fun removeCallback(cb: SizeReadyCallback) {}

    override fun onLoadCleared(placeholder: Drawable?) {}
}
