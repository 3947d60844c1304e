// Stand-in for me.yokeyword.fragmentation.SupportFragment (the Fragmentation library, which no
// registry here serves). Not the library: an androidx Fragment on the stand-in SupportActivity's
// stack, with the callbacks the app overrides. It is "visible" while it is the resumed, shown top.
package me.yokeyword.fragmentation

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

open class SupportFragment : Fragment() {

    protected lateinit var _mActivity: SupportActivity

    private var savedState: Bundle? = null
    private var lazyDone = false
    private var supportVisible = false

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
        if (!isHidden) dispatchVisible()
    }

    override fun onPause() {
        super.onPause()
        supportVisible = false
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) supportVisible = false else if (isResumed) dispatchVisible()
    }

    private fun dispatchVisible() {
        if (supportVisible) return
        supportVisible = true
        val first = !lazyDone
        if (first) {
            lazyDone = true
            onLazyInitView(savedState)
        }
        onSupportVisible()
        // There is no enter animation, so it has ended as soon as the fragment first shows.
        if (first) onEnterAnimationEnd(savedState)
    }

    /** Once, the first time the fragment becomes visible. */
    open fun onLazyInitView(savedInstanceState: Bundle?) {}

    /** Each time the fragment becomes the visible top. */
    open fun onSupportVisible() {}

    open fun onEnterAnimationEnd(savedInstanceState: Bundle?) {}

    /** True when the fragment handled the back press itself. */
    open fun onBackPressedSupport(): Boolean = false

    fun start(fragment: SupportFragment) {
        _mActivity.start(fragment)
    }

    fun startWithPop(fragment: SupportFragment) {
        _mActivity.startWithPopTo(fragment, javaClass, true)
    }

    fun startWithPopTo(fragment: SupportFragment, targetFragmentClass: Class<*>, includeTargetFragment: Boolean) {
        _mActivity.startWithPopTo(fragment, targetFragmentClass, includeTargetFragment)
    }

    open fun pop() {
        _mActivity.pop()
    }

    fun popTo(targetFragmentClass: Class<*>, includeTargetFragment: Boolean) {
        _mActivity.popTo(targetFragmentClass, includeTargetFragment)
    }

    fun <T : SupportFragment> findFragment(cls: Class<T>): T? = _mActivity.findFragment(cls)

    fun hideSoftInput() {
        val imm = _mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(_mActivity.window.decorView.windowToken, 0)
    }

    /** Waits a moment, so that a dialog just shown has its window focus. */
    fun showSoftInput(view: View) {
        view.requestFocus()
        view.postDelayed({
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }, 200)
    }
}
