package com.iwith.base.common

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.brinetra.rds.base.hideKeyboard
import me.yokeyword.fragmentation.SupportActivity
import me.yokeyword.fragmentation.SupportFragment

/**
 * A DialogFragment that opens screens on its activity's fragment stack. onLazyInitView runs once,
 * when the dialog first shows with its view in place; onSupportVisible each time it shows.
 */
abstract class SupportDialogFragment : DialogFragment() {

    protected lateinit var _mActivity: SupportActivity

    private var savedState: Bundle? = null
    private var lazyDone = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        _mActivity = context as SupportActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
    }

    override fun onResume() {
        super.onResume()
        if (!lazyDone) {
            lazyDone = true
            onLazyInitView(savedState)
        }
        onSupportVisible()
    }

    open fun onLazyInitView(savedInstanceState: Bundle?) {}

    open fun onSupportVisible() {}

    /** Opens the fragment on top of the activity's stack, above the screen this dialog covers. */
    fun start(fragment: SupportFragment) {
        _mActivity.start(fragment)
    }

    fun hideSoftInput() {
        (dialog?.window ?: _mActivity.window).decorView.hideKeyboard()
    }
}
