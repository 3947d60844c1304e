/*
 * A LinearLayout wraps an inflated text field and clear button, set up from the XML attributes
 * hint, input, isAddress and isPort. Each text change is passed to textChangeListener and shows or
 * hides the clear button. In port mode, each change also checks the value against 65535, switching
 * the background and showing a toast. Callers read or write the text through getContent and
 * setContent, validate with isAvailable and mark an error with setErr.
 */
package com.brinetra.rds.base.view

import android.content.Context
import android.text.InputFilter
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.brinetra.rds.R
import com.brinetra.rds.base.setVisibility
import com.brinetra.rds.base.toast
import kotlinx.android.synthetic.main.view_common_input.view.*

class CommonInputLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    private var textChangeListener: (String) -> Unit = {}
    private var searchTvClickListener: (String) -> Unit = {}

    private var isAddress = false
    private var isPort = false


    init {
        //解析自定义属性
        val array = context.obtainStyledAttributes(attrs, R.styleable.CommonInputLayout)
        // Either string is null when its attribute is not set in XML.
        val hint = array.getString(R.styleable.CommonInputLayout_hint)
        val input = array.getString(R.styleable.CommonInputLayout_input)
        isAddress = array.getBoolean(R.styleable.CommonInputLayout_isAddress, false)
        isPort = array.getBoolean(R.styleable.CommonInputLayout_isPort, false)
        //一定要记得调用这句代码，让它释放资源
        array.recycle()

        //加入头布局
        View.inflate(context, R.layout.view_common_input, this)
        //监听输入值内容
        mSearchEdt.addTextChangedListener(object : DefaultTextWatcher() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The listener gets the untrimmed text, while the port check below parses the
                // trimmed getContent().
                textChangeListener(mSearchEdt.text.toString())
                changeClearBtnEnabled()
                //判断端口的有效性
                if (mSearchEdt.text.toString().isNotEmpty()) {
                    try {
                        if (isAddress) {
                        }

                        if (isPort) {
                            // For example, "70000" gives the toast and the disabled background,
                            // while "8080" restores the normal one. Text that does not parse
                            // throws and lands in the catch, leaving the background unchanged.
                            if (Integer.parseInt(getContent()) > 65535) {
                                context.toast("请输入0 ~ 65535的有效端口")
                                mRootLayout.setBackgroundResource(R.drawable.login_input_bg_disable)
                            } else {
                                mRootLayout.setBackgroundResource(R.drawable.login_input_bg_normal)
                            }
                        }

                    } catch (e: Exception) {

                    }
                }
            }
        })

        mSearchEdt.hint = hint
        // The watcher is registered above, so this initial text already goes through the port
        // check and the clear-button update.
        mSearchEdt.setText(input)
        clear_layout.setOnClickListener {
            mSearchEdt.setText("")
        }

        // Makes the clear button's visibility match the initial text.
        changeClearBtnEnabled()
        if (isAddress)
            mSearchEdt.keyListener = DigitsKeyListener.getInstance("0123456789.")
        // This is assigned after the address branch, so the digits-only listener wins if both
        // flags are set. Five digits still allow up to 99999, which is why the watcher and
        // isAvailable also check against 65535.
        if (isPort) {
            mSearchEdt.keyListener = DigitsKeyListener.getInstance("0123456789")
            mSearchEdt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))
            mSearchEdt.setMaxEms(5)
        }
    }


    private fun changeClearBtnEnabled() {
        clear_layout.setVisibility(mSearchEdt.text.toString().isNotEmpty())
    }

    val edt: EditText
        get() = mSearchEdt

    fun getContent(): String = mSearchEdt.text.toString().trim()

    fun setContent(value: String) {
        mSearchEdt.setText(value)
        // Puts the cursor after the new text.
        mSearchEdt.setSelection(value.length)
    }

    // For example, "65535" is true, while "65536" and "abc" are false.
    fun isAvailable(): Boolean {
        return if (isPort) {
            // Expects digits only. Empty text is not an available port.
            mSearchEdt.text.toString().toIntOrNull()?.let { it <= 65535 } == true
        } else {
            true
        }

    }

    // Only the background changes. In port mode, the next valid edit resets it to the normal
    // background.
    fun setErr() {
        mRootLayout.setBackgroundResource(R.drawable.login_input_bg_disable)
    }
}
