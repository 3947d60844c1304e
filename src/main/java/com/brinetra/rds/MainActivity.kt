/*
 * Single host activity for the fragment stack: it sets the theme and window input mode, creates
 * the loading dialog that the fragments share, loads WelcomeFragment as the root and starts
 * AxusKeepAliveService.
 */
package com.brinetra.rds

import android.graphics.PixelFormat
import android.os.Bundle
import android.view.WindowManager
import com.brinetra.rds.base.view.ProgressLoading
import com.gyf.immersionbar.ImmersionBar
import me.yokeyword.fragmentation.SupportActivity
import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator

class MainActivity : SupportActivity() {

    /**
     * Fragments reach this by casting their activity to MainActivity, so it must be assigned in
     * onCreate before any of them shows it.
     */
    lateinit var mLoadingDialog: ProgressLoading

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme)
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
        window.setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_main)
        mLoadingDialog = ProgressLoading.create(this)
        ImmersionBar.with(this).init()
        setFragmentAnimator(DefaultHorizontalAnimator())
        loadRootFragment()
        AxusKeepAliveService.start(this)
    }

    private fun loadRootFragment() {
        // Skipping the load when a WelcomeFragment already exists avoids adding a second root
        // after the fragment state is restored.
        if (findFragment(WelcomeFragment::class.java) == null) {
            loadRootFragment(R.id.container, WelcomeFragment())
        }
    }

}
