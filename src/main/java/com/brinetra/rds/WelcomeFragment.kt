/*
 * Splash screen that, one second after it becomes visible, routes to either MainFragment or
 * LoginFragment. A stored user triggers an automatic login, and success goes to the main screen. A
 * failed login, or no stored user at all, goes to the login screen.
 */
package com.brinetra.rds

import android.os.Bundle
import com.brinetra.rds.base.applySchedulers
import com.brinetra.rds.base.common.BaseFragment
import com.brinetra.rds.data.entity.getUserInfo
import com.brinetra.rds.tunnel.TunnelManager
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

class WelcomeFragment : BaseFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()

        // onSupportVisible can fire again each time the fragment comes back into view, and each
        // call schedules a new one-second check.
        timer()
    }

    private fun timer() {
        // Added to mDisposable so it is tracked with the fragment's other subscriptions.
        mDisposable.add(Observable.timer(1000, TimeUnit.MILLISECONDS)
            .compose(applySchedulers())
            .subscribe {
                val currentUser = getUserInfo()
                if (currentUser != null) {
                    login(currentUser) { result: Boolean, reason: String ->
                        _mActivity.runOnUiThread {
                            if (result)
                                jumpMain()
                            else {
                                // The tunnel is stopped before falling back to login, as
                                // LoginFragment does on failure.
                                TunnelManager.stop()
                                jumpLogin()
                            }
                        }
                    }
                } else {
                    jumpLogin()
                }
            }
        )
    }

    internal fun jumpMain() {
        try {
            // An existing MainFragment is popped back to, and kept because the flag is false,
            // rather than being stacked a second time.
            if (findFragment(MainFragment::class.java) == null) {
                startWithPop(MainFragment())
            } else {
                popTo(MainFragment::class.java, false)
            }
        } catch (e: Exception) {
            // Any exception during navigation falls back to the login screen.
            jumpLogin()
        }
    }

    internal fun jumpLogin() {
        try {
            if (findFragment(LoginFragment::class.java) == null) {
                startWithPop(LoginFragment())
            } else {
                popTo(LoginFragment::class.java, false)
            }
        } catch (e: Exception) {
            startWithPop(LoginFragment())
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_welcome
    }

}
