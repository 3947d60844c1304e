/*
 * A base for fragments without swipe-back: it inflates the subclass layout, fits a
 * coordinatorLayout view under the status bar, and applies the default navigation bar each time
 * the fragment becomes visible. Click handlers go through RxView with applyWidgetSchedulers and
 * are held in mDisposable, which onDestroy clears while also hiding the soft keyboard. Subclass
 * setup runs in initLazyView, which is called from the library's lazy-init callback. pop is
 * guarded so that repeated calls close the page only once.
 */
package com.brinetra.rds.base.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes

import com.brinetra.rds.R
import com.brinetra.rds.base.applyWidgetSchedulers
import com.brinetra.rds.base.setDefaultNavBar
import com.gyf.immersionbar.ImmersionBar
import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.disposables.CompositeDisposable

import me.yokeyword.fragmentation.SupportFragment

abstract class BaseFragment : SupportFragment() {
    /**
     * 当前一次默认处理结束的状态
     */
    protected var isPop: Boolean = false

    protected var mDisposable = CompositeDisposable()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(getLayoutId(), container, false)

    }

    open fun getStatusBarView(view: View): View? {
        return view.findViewById(R.id.coordinatorLayout);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // findViewById returns null when the layout has no coordinatorLayout id, and then no
        // status-bar adjustment is made.
        getStatusBarView(view)?.let {
            ImmersionBar.setTitleBar(_mActivity, it)
        }

    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        if (isImmersionBarEnabled()) {
            initImmersionBar()
        }
    }

    open fun initImmersionBar() {
        setDefaultNavBar()
    }

    override fun onDestroy() {
        super.onDestroy()
        mDisposable.clear()
        hideSoftInput()
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        initLazyView(savedInstanceState)
    }

    /**
     * 界面初始化，会在设置好基本布局、状态栏之后调用
     */
    open fun initLazyView(savedInstanceState: Bundle?) {

    }

    protected fun addClick(view: View, action: () -> Unit) {
        // Each subscription is added to mDisposable, so onDestroy disposes of it along with the
        // fragment.
        mDisposable.add(RxView.clicks(view)
                .compose(applyWidgetSchedulers())
                .subscribe { _ -> action() })
    }

    @LayoutRes
    abstract fun getLayoutId(): Int

    open fun isImmersionBarEnabled(): Boolean = true

    /**
     * 处置界面关闭，防止跳转多次
     */
    override fun pop() {
        if (!isPop) {
            isPop = true
            super.pop()
        }
    }
}
