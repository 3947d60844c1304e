package com.brinetra.rds.tunnel

/**
 * 登录结果: the errcode of the SDK's login event (2). 0 is success.
 */
object TunnelLoginErr {

    fun isLoginSuc(errcode: Int): Boolean {
        return errcode == 0
    }

    fun getLoginErrorMsg(errcode: Int): String {
        return if (isLoginSuc(errcode)) "登录成功" else "登录失败: 错误码 $errcode"
    }
}
