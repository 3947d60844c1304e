/*
 * Records dialogs and popup windows under an int key so that dismissAll can close them together.
 * show and dismiss only add or remove entries and never display or hide anything. dismissAll
 * leaves the entries in place.
 */
package com.brinetra.rds.base.view

import android.app.Dialog
import android.util.Log
import android.widget.PopupWindow

/**
 * 集中控制dialog和popupwindow的显示与隐藏
 */
object ViewManager {
    /**
     * Insertion order sets the closing order, and a repeated key replaces its earlier entry.
     */
    private val map = LinkedHashMap<Int, Any>()

    fun show(hashCode: Int, any: Any) {
        map[hashCode] = any
    }

    fun dismiss(hashCode: Int) {
        map.remove(hashCode)
    }

    fun dismissAll() {
        map.forEach {
            if (it.value is Dialog) {
                Log.e("***", "===> dialog ${it.key} " + (it.value as Dialog).isShowing)
                if ((it.value as Dialog).isShowing) {
                    (it.value as Dialog).dismiss()
                }
            } else if (it.value is PopupWindow) {
                Log.e("***", "===> PopupWindow ${it.key} " + (it.value as PopupWindow).isShowing)
                if ((it.value as PopupWindow).isShowing) {
                    (it.value as PopupWindow).dismiss()
                }
            }
        }
    }
}
