package com.obnenor.gandalf.utils.extensions

import android.app.Activity
import android.app.Dialog
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * True when the activity's window hides the status bar.
 */
@Suppress("DEPRECATION")
fun getFullScreenMode(activity: Activity): Boolean =
    (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0

/**
 * Width of the display in pixels.
 */
@Suppress("DEPRECATION")
fun getWidth(windowManager: WindowManager): Int =
    DisplayMetrics().also { windowManager.defaultDisplay.getMetrics(it) }.widthPixels

/**
 * Calls [onStatusBarHeight] with the status bar height, in pixels, each time insets reach the view.
 */
fun View.setupInsets(onStatusBarHeight: (Int) -> Unit) {
    ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
        onStatusBarHeight(insets.getInsets(WindowInsetsCompat.Type.statusBars()).top)
        insets
    }
    ViewCompat.requestApplyInsets(this)
}

/**
 * Invisible views keep their place in the layout.
 */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

/**
 * Shows the dialog with the system bars hidden; the window is not focusable while it is shown, so
 * showing it does not bring the bars back.
 */
fun Dialog.showFullScreen() {
    val window = window ?: return show()
    window.setFlags(
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    )
    WindowCompat.getInsetsController(window, window.decorView).apply {
        hide(WindowInsetsCompat.Type.systemBars())
        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
    show()
    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
}
