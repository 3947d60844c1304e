/*
 * Login screen: it checks three text fields and the agreement checkbox, calls login with a User
 * built from the trimmed text, and on success saves the user and replaces itself with
 * MainFragment. A failed login stops TunnelManager and shows the reason. The loading dialog is
 * taken from the hosting MainActivity, so this fragment has to run inside that activity. The last
 * saved user is pre-filled into the fields, and the agreement text gets two highlighted clause
 * spans.
 */
package com.brinetra.rds

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import com.brinetra.rds.base.common.BaseBackFragment
import com.brinetra.rds.base.enable
import com.brinetra.rds.base.setDefaultNavBar
import com.brinetra.rds.base.toast
import com.brinetra.rds.base.toastErr
import com.brinetra.rds.data.entity.User
import com.brinetra.rds.data.entity.getLastUserInfo
import com.brinetra.rds.data.entity.putUserInfo
import com.brinetra.rds.tunnel.TunnelManager
import kotlinx.android.synthetic.main.fragment_login.*

class LoginFragment : BaseBackFragment() {

    private var isHuixian: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each of the three fields gets the same predicate, so the button follows whether all
        // three fields are non-empty.
        login_btn.enable(account_layout.edt) {
            isBtnEnable()
        }
        login_btn.enable(id_layout.edt) {
            isBtnEnable()
        }
        login_btn.enable(pwd_layout.edt) {
            isBtnEnable()
        }

        addClick(login_btn) {
            // The checkbox is tested before the password, so when both are wrong only the
            // agreement toast shows.
            if (!mProtocolCb.isChecked) {
                toast("请勾选用户隐私协议!!!")
                return@addClick
            }

            // Length is counted after trimming: " 12345 " trims to 5 characters and is rejected.
            if (pwd_layout.edt.getText().toString().trim().length < 6) {
                toast("密码长度不低于6位")
                return@addClick
            }
            hideSoftInput()
            var user = User(
                account_layout.edt.text.toString().trim(),
                id_layout.edt.text.toString().trim(),
                pwd_layout.edt.text.toString().trim()
            )
            (_mActivity as MainActivity).mLoadingDialog.showLoading()
            // The callback's work goes through runOnUiThread because it hides the dialog and
            // changes fragments.
            login(user) { result: Boolean, reason: String ->
                _mActivity.runOnUiThread {
                    (_mActivity as MainActivity).mLoadingDialog.hideLoading()
                    if (result) {
                        // The user is passed to putUserInfo only after a successful login, so
                        // failed credentials are not stored.
                        putUserInfo(user)
                        startWithPop(MainFragment())
                    } else {
                        TunnelManager.stop()
                        toastErr(reason)
                    }
                }
            }
        }

        // Returning false leaves the touch unconsumed, so it still reaches other handlers after
        // the keyboard is hidden.
        mRootLayout.setOnTouchListener { _, _ ->
            hideSoftInput()
            false
        }

        initClauseView()
        //账号回显
        val lastInfo = getLastUserInfo()
        // The fields stay empty when getLastUserInfo returns null; otherwise all three are filled,
        // the password included.
        lastInfo?.let { user ->
            account_layout.setContent(user.groupName)
            id_layout.setContent(user.clientID)
            pwd_layout.setContent(user.pwd)
        }

    }

    private fun isBtnEnable(): Boolean {
        return account_layout.edt.getText().length > 0 &&
                id_layout.edt.getText().length > 0 &&
                pwd_layout.edt.getText().length > 0
    }

    private fun initClauseView() {
        // In the 18-character text, indexes 5 to 11 (end exclusive) cover 《用户协议》, and 12 to the
        // end covers 《隐私政策》, which skips 和 at index 11.
        val userClausePotinStart = 5
        val userClausePotinEnd = 11
        val spanStr = SpannableString("阅读并同意《用户协议》和《隐私政策》")
        // The clause spans are only highlighted; clicking them does nothing.
        val userProtocol = object : ClickableSpan() {
            override fun onClick(widget: View) {
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                ds.color = _mActivity.resources.getColor(R.color.color_1966FE)
                ds.isUnderlineText = false
            }
        }

        val privatePotinStart = userClausePotinEnd + 1
        val privateClause = object : ClickableSpan() {
            override fun onClick(widget: View) {
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                ds.color = _mActivity.resources.getColor(R.color.color_1966FE)
                ds.isUnderlineText = false
            }
        }
        spanStr.setSpan(userProtocol, userClausePotinStart, userClausePotinEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanStr.setSpan(privateClause, privatePotinStart, spanStr.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        mProtocolTv.append(spanStr)
        // LinkMovementMethod is what lets the ClickableSpans receive touches inside the TextView.
        mProtocolTv.movementMethod = LinkMovementMethod.getInstance()
        // Returning true consumes long presses on the agreement text.
        mProtocolTv.setOnLongClickListener {
            true
        }
    }

    override fun initImmersionBar() {
        setDefaultNavBar(false)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_login
    }
}
