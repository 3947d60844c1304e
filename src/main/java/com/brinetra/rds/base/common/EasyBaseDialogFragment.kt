/*
 * A base for dialog fragments. Before it inflates the subclass layout, it removes the dialog title
 * and the window padding, then applies a width, height, gravity and animation that subclasses can
 * override. By default the result is a full-width sheet, as tall as its content, at the bottom of
 * the screen with BottomDialogAnimation. Rx click subscriptions are collected in mDisposable and
 * cleared in onDestroy.
 */
package com.brinetra.rds.base.common

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import androidx.annotation.LayoutRes

import com.brinetra.rds.R
import com.brinetra.rds.base.applyWidgetSchedulers
import com.iwith.base.common.SupportDialogFragment
import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.disposables.CompositeDisposable

abstract class EasyBaseDialogFragment : SupportDialogFragment() {

    protected var mDisposable = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The no-title feature has to be requested before the dialog's content is set, so it is
        // done here during view creation.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.let {
            val window: Window? = it.window
            window?.decorView?.setPadding(0, 0, 0, 0)
            val params: WindowManager.LayoutParams? = window?.attributes
            params?.width = getLayoutWidthParams()
            params?.height = getLayoutHeightParams()
            params?.gravity = getGravity()
            params?.windowAnimations = getCustomAnimation()
            // The edited params are written back so the window takes the new size, placement and
            // animation.
            window?.attributes = params
            // A ColorDrawable with no arguments is transparent, so only the inflated layout's own
            // background shows.
            window?.setBackgroundDrawable(ColorDrawable())
        }

        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        mDisposable.clear()
        hideSoftInput()
    }

    @LayoutRes
    abstract fun getLayoutId(): Int

    open fun getLayoutWidthParams(): Int = ViewGroup.LayoutParams.MATCH_PARENT

    open fun getLayoutHeightParams(): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    open fun getCustomAnimation(): Int = R.style.BottomDialogAnimation

    open fun getGravity(): Int = Gravity.BOTTOM

    protected fun addClick(view: View, action: () -> Unit) {
        mDisposable.add(RxView.clicks(view)
            .compose(applyWidgetSchedulers())
            .subscribe { _ -> action() })
    }
}
