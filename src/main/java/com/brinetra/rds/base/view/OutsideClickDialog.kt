/*
 * Extends Dialog so callers can register a callback that runs whenever a touch reaching the
 * dialog's own onTouchEvent lands outside its window, ahead of the normal Dialog handling.
 */
package com.brinetra.rds.base.view

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.ViewConfiguration

open class OutsideClickDialog : Dialog {
    private var mOnTouchOutSideListener : ()->Unit = {}
    constructor(context: Context) : super(context) {}
    constructor(context: Context, themeResId: Int) : super(context, themeResId) {}
    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(
        context,
        cancelable,
        cancelListener
    ) {
    }

    fun setOnTouchOutsideListener(listener:()->Unit) {
        mOnTouchOutSideListener = listener
    }

    /**
     * The listener runs before super, so it fires even when super goes on to cancel the dialog.
     */
    override fun onTouchEvent(event: MotionEvent) : Boolean {
        context.run {
            if (isOutOfBounds(context, event)) {
                mOnTouchOutSideListener.invoke()
            }
        }
        return super.onTouchEvent(event)
    }

    private fun isOutOfBounds(context: Context?, event: MotionEvent): Boolean {
        val x = event.x.toInt()
        val y = event.y.toInt()
        val slop = ViewConfiguration.get(context).scaledWindowTouchSlop
        val decorView = window?.decorView
        // Coordinates are relative to the window: with width 600 and slop 16, x = 620 counts as
        // outside but x = 610 does not; a missing decor view counts as size 0.
        return x < -slop || y < -slop || x > (decorView?.width ?: 0) + slop || y > (decorView?.height ?: 0) + slop
    }
}
