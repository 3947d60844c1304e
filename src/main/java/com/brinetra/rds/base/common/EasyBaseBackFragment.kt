/*
 * A swipe-back fragment base. attachToSwipeBack wraps the inflated layout so the user can drag the
 * page away, and a parallax offset of 0.5 is set once the activity is created. The class mirrors
 * BaseFragment: it fits the status bar, sets up the navigation bar whenever the fragment becomes
 * visible, handles clicks through Rx and lets pop run only once. Subclass setup differs:
 * initLazyView runs when the enter animation ends, not on lazy init, and takes no Bundle.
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

import me.yokeyword.fragmentation_swipeback.SwipeBackFragment

/**
 * @Description 允许手势右滑删除的Fragment。简单实现。
 */
abstract class EasyBaseBackFragment : SwipeBackFragment() {

    protected var mDisposable = CompositeDisposable()

    /**
     * 当前一次默认处理结束的状态
     */
    private var isPop: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The view returned must be the wrapped view, not the raw layout, for swipe-to-close to
        // work.
        return attachToSwipeBack(inflater.inflate(getLayoutId(), container, false))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getStatusBarView(view)?.let { ImmersionBar.setTitleBar(_mActivity, it) }
    }


    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // Subclass setup waits for the enter animation, so it runs after the view and the
        // status-bar fitting from onViewCreated are in place.
        initLazyView()
    }

    /**
     * 界面初始化，会在设置好基本布局、状态栏之后调用
     */
    open fun initLazyView() {

    }

    @LayoutRes
    abstract fun getLayoutId(): Int

    open fun getStatusBarView(view: View): View? {
        return view.findViewById(R.id.coordinatorLayout);
    }

    open fun isImmersionBarEnabled(): Boolean = true

    override fun onSupportVisible() {
        super.onSupportVisible()
        if (isImmersionBarEnabled())
            initImmersionBar()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setParallaxOffset(0.5f)
    }

    open fun initImmersionBar() {
        setDefaultNavBar()
    }

    override fun onDestroy() {
        super.onDestroy()
        mDisposable.clear()
        hideSoftInput()
    }

    protected fun addClick(view: View, action: () -> Unit) {
        mDisposable.add(RxView.clicks(view)
            .compose(applyWidgetSchedulers())
            .subscribe { _ -> action() })
    }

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
