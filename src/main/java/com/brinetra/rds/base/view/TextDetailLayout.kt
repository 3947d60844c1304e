/*
 * Shows a fixed label, read from the label XML attribute, in subtitle_1_tv, and a value in
 * subtitle_2_tv that callers fill through setText.
 */
package com.brinetra.rds.base.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.brinetra.rds.R
import kotlinx.android.synthetic.main.view_detail_text.view.*

/**
 * 详情TextView布局
 */
class TextDetailLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // The label is set once, at inflate time.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextDetailLayout)
        val label = typedArray.getString(R.styleable.TextDetailLayout_label)
        typedArray.recycle()

        inflate(context, R.layout.view_detail_text, this)

        subtitle_1_tv.text = label

    }

    // Replaces only the value line; the label from XML stays as it was.
    fun setText(str: String) {
        subtitle_2_tv.text = str
    }

}
