/*
 * Builds a login input row with an icon, an EditText, and either a clear button or a show/hide
 * password toggle, chosen once by the isPwd attribute. The init block reads the hint, starting
 * text, icon and mode from XML and inflates the layout. It attaches the text watcher before
 * setting the text, so the starting value passes through it. In password mode the eye button flips
 * masking and the clear button stays hidden; otherwise the clear button follows whether the field
 * has text.
 */
package com.brinetra.rds.base.view

import android.content.Context
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import com.brinetra.rds.R
import com.brinetra.rds.base.setVisibility
import kotlinx.android.synthetic.main.view_login_input.view.*

/**
 * 登录EditText布局
 */
class LoginInputLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var textChangeListener: (String) -> Unit = {}
    private var searchTvClickListener: (String) -> Unit = {}
    // Starts true so the single changePwdVisible call in init flips it to false, leaving a
    // password field masked at first.
    private var isOpenEye = true
    private var isPwd = false

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoginInputLayout)
        val hint = typedArray.getString(R.styleable.LoginInputLayout_hint)
        val value = typedArray.getString(R.styleable.LoginInputLayout_input)
        isPwd = typedArray.getBoolean(R.styleable.LoginInputLayout_isPwd, isPwd)

        // Falls back to icon_login_account when typeImg is not set.
        val typeImgRes = typedArray.getResourceId(R.styleable.LoginInputLayout_typeImg, R.drawable.icon_login_account)

        typedArray.recycle()

        inflate(context, R.layout.view_login_input, this)

        // Each change forwards the full current text and then refreshes the clear button.
        mSearchEdt.addTextChangedListener(object : DefaultTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                textChangeListener.invoke(mSearchEdt.text.toString())
                changeClearBtnEnabled()
            }
        })

        type_img.setImageResource(typeImgRes)
        mSearchEdt.hint = hint
        mSearchEdt.setText(value)

        clear_layout.setOnClickListener {
            mSearchEdt.setText("")
        }

        if (isPwd) {
            eye_layout.setOnClickListener {
                changePwdVisible()
            }

            clear_layout.setVisibility(false)
            changePwdVisible()
        } else {
            changeClearBtnEnabled()
            eye_layout.setVisibility(false)
        }
    }

    private fun changeClearBtnEnabled() {
        // Password fields never show the clear button, so this returns early; otherwise it passes
        // false to setVisibility for "" and true for "a".
        if (isPwd) return
        clear_layout.setVisibility(mSearchEdt.text.toString().isNotEmpty())
    }

    // When isOpenEye is true it masks the text and shows icon_login_show, otherwise it unmasks and
    // shows icon_login_hide; either way the cursor is moved back to the end of the text.
    private fun changePwdVisible() {
        if (isOpenEye) {
            mSearchEdt.transformationMethod = PasswordTransformationMethod.getInstance()
            mSearchEdt.setSelection(mSearchEdt.text.length)
            isOpenEye = false
            eye_img.setImageResource(R.drawable.icon_login_show)
        } else {
            mSearchEdt.transformationMethod = HideReturnsTransformationMethod.getInstance()
            mSearchEdt.setSelection(mSearchEdt.text.length)
            isOpenEye = true
            eye_img.setImageResource(R.drawable.icon_login_hide)
        }
    }

    // Goes through the same watcher path, then puts the cursor after the last character, e.g.
    // "abc" leaves it at index 3.
    fun setContent(str: String) {
        mSearchEdt.setText(str)
        mSearchEdt.setSelection(str.length)
    }

    val edt: EditText
        get() = mSearchEdt
}
