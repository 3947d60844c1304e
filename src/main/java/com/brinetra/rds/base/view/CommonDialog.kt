/*
 * Wraps a dialog so that every show and dismiss is reported to ViewManager under the dialog's
 * hashCode before an optional caller listener is notified. The caller listeners use this class's
 * own interfaces. The platform listeners are installed once in init, and the public setters only
 * store the caller's listener, so they never displace the ViewManager reporting.
 */
package com.brinetra.rds.base.view

import android.content.Context
import android.content.DialogInterface
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.brinetra.rds.R

class CommonDialog @JvmOverloads constructor(
    context: Context,
    defStyleAttr: Int = R.style.AlertDialogStyle,
    val gravity: Int = Gravity.CENTER,
) : OutsideClickDialog(context, defStyleAttr) {
    private var onDismissListener: OnDismissListener? = null
    private var onShowListener: OnShowListener? = null

    init {
        super.setOnDismissListener { dialog ->
            ViewManager.dismiss(this.hashCode())
            onDismissListener?.onDismiss(dialog)
        }
        super.setOnShowListener {
            ViewManager.show(this.hashCode(), this)
            onShowListener?.onShow(it)
        }
    }

    /**
     * Must run before show. requestWindowFeature has to come before setContentView, and the window
     * width is set to the full screen width in pixels while the height is left unchanged.
     */
    fun setup(view: View) {
        setCancelable(true)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(view)
        window!!.setGravity(gravity)
        val layoutParams = window!!.attributes
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metric = DisplayMetrics()
        wm.defaultDisplay.getMetrics(metric)
        layoutParams.width= metric.widthPixels
        window!!.attributes = layoutParams
    }

    interface OnDismissListener {
        fun onDismiss(dialog: DialogInterface)
    }

    interface OnShowListener {
        fun onShow(dialog: DialogInterface)
    }

    fun setOnDismissListener(onDismissListener: OnDismissListener) {
        this.onDismissListener = onDismissListener
    }

    fun onShowListener(onShowListener: OnShowListener) {
        this.onShowListener = onShowListener
    }
}
