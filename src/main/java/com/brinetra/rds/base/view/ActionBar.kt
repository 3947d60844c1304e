/*
 * Builds a custom title bar. The constructor reads XML attributes into fields, then inflates the
 * view_action layout into this view and applies those fields to the back button, the first
 * right-hand image, the title text and the toolbar background. Attribute reading must finish
 * before inflation, because the getters reach children of the inflated layout through Kotlin
 * synthetic accessors. After construction, callers change the title through setTitleText and
 * setSuffixTitle, which share the stored base title.
 */
package com.brinetra.rds.base.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.brinetra.rds.R
import com.brinetra.rds.base.setVisibility
import kotlinx.android.synthetic.main.view_action.view.*

class ActionBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    // Init always assigns this, falling back to the common_white colour resource, so it is not
    // null once construction ends.
    private var bg: Int? = null
    private var leftText: String? = null
    private var rightText: String? = null
    // Text appended after titleText on display, kept apart so the base title can be re-rendered
    // with a new suffix.
    private var suffixTitle: String? = null
    private var rightTextColor: Int?=null
    private var rightBtnText: String? = null
    // These defaults are overwritten in init; when an attribute is absent, isShowTitle reads as
    // true and the other flags read as false.
    private var isShowBack = true
    private var isShowMore = true
    private var isShowAdd = true
    private var isShowSearch = true
    private var isShowDelete = true
    private var isShowRight1 = true
    private var isShowRight2 = true
    private var isShowTitle = true
    private var rightBackGroup: Int? = null
    private var addSrc: Drawable? = null
    private var titleDrawable: Drawable? = null
    private var rightSrc1: Drawable? = null
    private var rightSrc2: Drawable? = null
    private var backSrc: Drawable? = null
    private var titleText: String? = null

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ActionBar)
        isShowBack = typedArray.getBoolean(R.styleable.ActionBar_isShowBack, false)
        isShowMore = typedArray.getBoolean(R.styleable.ActionBar_isShowMore, false)
        isShowRight1 = typedArray.getBoolean(R.styleable.ActionBar_isShowRight1, false)
        isShowRight2 = typedArray.getBoolean(R.styleable.ActionBar_isShowRight2, false)
        isShowTitle = typedArray.getBoolean(R.styleable.ActionBar_isShowTitle, true)
        isShowDelete = typedArray.getBoolean(R.styleable.ActionBar_isShowDelete, false)
        addSrc = typedArray.getDrawable(R.styleable.ActionBar_addSrc)
        titleDrawable = typedArray.getDrawable(R.styleable.ActionBar_titleDrawable)
        rightSrc1 = typedArray.getDrawable(R.styleable.ActionBar_rightSrc1)
        rightSrc2 = typedArray.getDrawable(R.styleable.ActionBar_rightSrc2)
        backSrc = typedArray.getDrawable(R.styleable.ActionBar_backImgSrc)
        titleText = typedArray.getString(R.styleable.ActionBar_titleText)
        rightBtnText = typedArray.getString(R.styleable.ActionBar_rightBtnText)
        rightText = typedArray.getString(R.styleable.ActionBar_rightText)
        rightTextColor = typedArray.getColor(
            R.styleable.ActionBar_rightTextColor, resources.getColor(R.color.color_D5995C)
        )
        leftText = typedArray.getString(R.styleable.ActionBar_leftText)
        bg = typedArray.getColor(
            R.styleable.ActionBar_bg, resources.getColor(R.color.common_white)
        )

        isShowAdd = typedArray.getBoolean(R.styleable.ActionBar_isShowAdd, false)
        isShowSearch = typedArray.getBoolean(R.styleable.ActionBar_isShowSearch, false)
        typedArray.recycle()
        initView()
    }

    private fun initView() {
        // Inflates with this view as parent, so the synthetic child references used below and in
        // the getters only resolve after this call.
        inflate(context, R.layout.view_action, this)
        backView.visibility = if (isShowBack) View.VISIBLE else View.GONE
        // The first right-hand slot follows isShowAdd here, but a supplied addSrc or rightSrc1
        // below makes it visible anyway.
        rightImg1.visibility = if (isShowAdd) View.VISIBLE else View.GONE
        titleView.visibility = if (isShowTitle) View.VISIBLE else View.GONE
        addSrc?.let {
            mRightImg1.setImageDrawable(it)
            rightImg1.visibility = View.VISIBLE
        }
        // Applied after addSrc, so when both attributes are set the rightSrc1 image is the one
        // displayed.
        rightSrc1?.let {
            mRightImg1.setImageDrawable(it)
            rightImg1.visibility = View.VISIBLE
        }
        // A custom back image makes the back button visible even when isShowBack is false.
        backSrc?.let {
            mBackImg.setImageDrawable(it)
            backView.visibility = View.VISIBLE
        }
        bg?.let {
            mToolbar.setBackgroundColor(it)
        }
        mTitleTv.text = titleText
        mTitleTv.isSelected = true
        changeTitleDrawable(titleDrawable)
    }

    // Stores only the base title but displays it with the current suffix: title Home with suffix
    // (2) shows Home(2).
    fun setTitleText(text: String) {
        titleText = text
        mTitleTv.text = text + (suffixTitle ?: "")
        mTitleTv.setVisibility(true)
    }

    // Re-renders from the stored base title rather than the shown text, so calling
    // setSuffixTitle("(3)") after "(2)" gives Home(3), not Home(2)(3). With no title yet, only the
    // suffix is shown.
    fun setSuffixTitle(text: String) {
        suffixTitle = text
        setTitleText(titleText ?: "")
    }

    val addImgView: ImageView
    get() {
        return mRightImg1
    }
    // Returns the same layout as rightImg1.
    val addView: RelativeLayout
        get() {
        return mRightImg1_layout
    }

    val rightImg1: RelativeLayout
        get() {
            return mRightImg1_layout
        }

    val backView: RelativeLayout
        get() {
            return mBackImg_layout
        }

    val backImg: ImageView
        get() {
            return mBackImg
        }

    val titleView: TextView
        get() {
            return mTitleTv
        }

    // A null drawable clears all four compound drawables. Otherwise the drawable goes in the end
    // slot, after the text in left-to-right layouts, at its intrinsic size.
    fun changeTitleDrawable(drawable: Drawable?) {
        if (drawable == null) {
            mTitleTv.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
        } else {
            mTitleTv.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
        }

    }
}
