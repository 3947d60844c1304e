/*
 * Shows a popup list of Item rows, built from the array passed to setData. Each row shows an
 * optional icon and a text, with a divider under every row but the last. Clicking a row dismisses
 * the popup and passes the row's index to the listener. refreshUI rebuilds the rows and caches the
 * measured size, which showUp reads to place the popup above its anchor. The setters return this
 * so they can be chained, and both show methods act as toggles, only dismissing when the popup is
 * already visible.
 */
package com.brinetra.rds.base.view

import android.graphics.drawable.BitmapDrawable
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.brinetra.rds.R
import com.brinetra.rds.base.setVisibility
import com.brinetra.rds.data.net.NetInitDataManager
import org.jetbrains.anko.dip

class CommonListPopWindow @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PopupWindow(context, attrs, defStyleAttr) {
    /**
     * Both values are written only by refreshUI, from an unspecified measure of the rebuilt rows.
     */
    private var mShowPopupWindowWidth: Int = 0//显示popwindow的宽度
    private var mShowPopupWindowHeight: Int = 0//显示popwindow的高度
    private var context: Context? = null
    private var listener: (Int) -> Unit = {}
    private var mData: Array<Item> = arrayOf()
    private var mWidth: Int = 0

    private lateinit var mRootView: LinearLayout

    init {
        this.context = context
        //popwindow的宽度
        mWidth = context.dip(140)
        mRootView = View.inflate(context, R.layout.view_cmomon_list_pop, null) as LinearLayout
        contentView = mRootView
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Together with isOutsideTouchable, a set background lets a touch outside the popup
        // dismiss it.
        setBackgroundDrawable(BitmapDrawable())
        isOutsideTouchable = true
        isTouchable = true
        setOnDismissListener {

        }
    }

    private fun refreshUI() {
        mRootView.removeAllViews()
        var index = 0
        mData.forEach {
            // The divider flag is false only for the last row. With three items, rows 0 and 1 get
            // a line and row 2 does not.
            val view = getItemView(it, index++ != mData.size - 1)
            mRootView.addView(view)
            // Each click handler keeps its own copy of the row's position, taken after the
            // post-increment.
            val key = index - 1
            view.setOnClickListener {
                // The popup is closed before the listener runs, so the listener may open another
                // window.
                if (isShowing) {
                    dismiss()
                }
                listener(key)
            }
        }
        // Passing 0 for both specs measures with UNSPECIFIED, giving the rows' natural size.
        mRootView.measure(0, 0)
        mShowPopupWindowWidth = mRootView.measuredWidth
        mShowPopupWindowHeight = mRootView.measuredHeight
    }


    private fun getItemView(item: Item, isShowLine: Boolean = true): View {
        val view = View.inflate(context, R.layout.item_common_list_pop, null)

        val mItemIcon = view.findViewById<ImageView>(R.id.mItemIcon)
        val mTv = view.findViewById<TextView>(R.id.mTv)
        val mLine = view.findViewById<View>(R.id.mLine)
        mLine.setVisibility(isShowLine)

        // A null or zero resource hides the icon.
        if (item.resource != null && item.resource != 0) {
            mItemIcon.setImageResource(item.resource)
        } else {
            mItemIcon.visibility = View.GONE
        }
        //等于-1时显示自动同步的开关状态
        if (item.string == "-1") {
            // The sync state is read each time rows are rebuilt, so show() always reflects the
            // current setting.
            if (NetInitDataManager.isSync())
                mTv.text = "已开启自动同步云端数据"
            else
                mTv.text = "已关闭自动同步云端数据"
        } else {
            mTv.text = item.string
        }

        return view
    }

    fun setItemListener(itemListener: (Int) -> Unit): CommonListPopWindow {
        listener = itemListener
        return this
    }


    fun setData(array: Array<Item>): CommonListPopWindow {
        mData = array
        refreshUI()
        return this
    }

    /**
     * Replaces the wrap-content width set in init with a fixed width.
     */
    fun setW(width: Int): CommonListPopWindow {
        mWidth = width
        this.width = mWidth
        refreshUI()
        return this
    }


    fun show(view: View, offsetX: Int = 0) {

        if (isShowing) {
            dismiss()
            return
        }
        val w = view.width
        refreshUI()
        //弹出窗口的位置应该刚好在view的下方
        val x = w / 2 - offsetX
        this.showAsDropDown(view, x, context?.dip(2) ?: 0)
    }

    fun showUp(view: View) {
        if (isShowing) {
            dismiss()
            return
        }
        mRootView.setBackgroundResource(R.color.pop_bg_clolor)

        val loc = IntArray(2)
        view.getLocationOnScreen(loc)
        // Like show(), the popup starts at the anchor's horizontal midpoint, here shifted 20 dp
        // left.
        val h = view.width / 2
        val x = h - (context?.dip(20) ?: 0)

        // This call does not run refreshUI, so the height comes from the last setData or setW. The
        // popup's bottom sits on the anchor's top.
        this.showAsDropDown(view, x, -mShowPopupWindowHeight - view.height)
    }


    /**
     * A string of "-1" is replaced by the sync-status text, and a null or zero resource shows no
     * icon.
     */
    class Item(val string: String?, val resource: Int?)
}
