/*
 * Builds a non-cancelable loading dialog through create, with a cancel image as the only built-in
 * way out. Callers chain setCancelListener and showLoading, then call hideLoading. Errors from
 * show and dismiss are caught and printed rather than thrown.
 */
package com.brinetra.rds.base.view

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.brinetra.rds.R

class ProgressLoading private constructor(context: Context, theme: Int) : Dialog(context, theme) {

    private var cancelListener : ()->Unit = {}

    init {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }

    fun setCancelListener(listener:()->Unit) : ProgressLoading {
        cancelListener = listener
        return this
    }

    fun showLoading() : ProgressLoading {
        try {
            super.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

    fun hideLoading() {
        try {
            super.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        fun create(context: Context): ProgressLoading {
            val rootView = View.inflate(context, R.layout.dialog_loading, null)

            val loading = ProgressLoading(context, R.style.LightProgressDialog).apply {
                setContentView(rootView)
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                window?.attributes?.gravity = Gravity.CENTER
            }

            // Runs the cancel listener, then resets it to a no-op so a later tap cannot run it
            // again before a new one is set, and finally hides the dialog.
            rootView.findViewById<ImageView>(R.id.mCancelImg).setOnClickListener {
                loading.cancelListener.invoke()
                loading.cancelListener = {}
                loading.hideLoading()
            }

            loading.window?.attributes?.dimAmount = 0.2f
            // Writing the attributes back is what applies the dimAmount change; editing the
            // returned object alone does not.
            loading.window?.attributes = loading.window?.attributes

            return loading
        }


    }
}
