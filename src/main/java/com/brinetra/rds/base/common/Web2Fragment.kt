package com.brinetra.rds.base.common

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.brinetra.rds.R
import com.brinetra.rds.base.toast
import com.brinetra.rds.base.view.ActionBar
import com.brinetra.rds.base.x5.X5WebView
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

/**
 * 高级版 使用 [X5WebView]
 */
class Web2Fragment : EasyBaseBackFragment() {
    /**
     * Filled from the arguments in onCreate, and null when the fragment was created without
     * newInstance.
     */
    private var url: String? = null
    private var title: String? = null
    /**
     * Created in initWebView and destroyed in onDestroyView, and null before onActivityCreated, so
     * every use goes through a safe call.
     */
    private var mWebView: X5WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        url = arguments?.getString(ARG_URL)
        title = arguments?.getString(ARG_TITLE)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The on-screen back button pops this fragment at once, while the system back key in
        // onBackPressedSupport first steps back through page history.
        requireView().findViewById<ActionBar>(R.id.action_bar).backView.setOnClickListener { pop() }

        // Enable hardware acceleration for the window
        try {
            // Build.VERSION.SDK is the API level as a string, and any parse failure is swallowed
            // by the empty catch, leaving the window flags as they were.
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
                _mActivity.window.setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                )
            }
        } catch (e: Exception) {
        }

        // An empty title, which is the newInstance default, leaves the action bar text as the
        // layout defines it.
        if (!title.isNullOrEmpty()) {
            val bar = requireView().findViewById<ActionBar>(R.id.action_bar)
            title?.let { bar.setTitleText(it) }
        }


        initWebView()
        hideSoftInput()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        // The web view is made on the application context and fills wvContentLayout, and that
        // container is what onShowCustomView later takes out and puts back.
        mWebView = X5WebView(_mActivity.applicationContext, null)
        requireView().findViewById<FrameLayout>(R.id.wvContentLayout)
            .addView(mWebView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        mWebView?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                val flag: Boolean
                if (null != url && url.startsWith("intent://")) {
                    flag = true
                    try {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        // Intent.setSelector exists only from API 15, hence the version check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            intent.selector = null
                        }
                        _mActivity.startActivity(intent)
                    } catch (e: Exception) {
                        // A failed launch is only logged, and the URL still counts as handled, so
                        // the page stays where it was.
                        e.printStackTrace()
                    }

                } else if (null != url && !url.startsWith("http")) {
                    flag = true
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        // Both flags apply only to this branch. NEW_TASK starts the app in its own
                        // task, and SINGLE_TOP reuses its top instance.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        _mActivity.startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        this@Web2Fragment.toast("您所打开的第三方App未安装！")
                    }
                } else {
                    flag = false
                }
                return flag
            }

            override fun onPageFinished(webview: WebView?, url: String?) {
                super.onPageFinished(webview, url)

                // The layout must hold mProgressBar. It is hidden when a page finishes, and
                // onProgressChanged shows it again for the next load.
                val mProgressBar = requireView().findViewById<ProgressBar>(R.id.mProgressBar)
                mProgressBar?.visibility = View.GONE
            }
        }
        mWebView?.webChromeClient = object : WebChromeClient() {
            // These three fields carry state from onShowCustomView to onHideCustomView.
            internal var callback: IX5WebChromeClient.CustomViewCallback? = null
            internal var myVideoView: View? = null
            internal var myNormalView: View? = null

            override fun onReceivedTitle(webview: WebView?, title: String?) {
                super.onReceivedTitle(webview, title)
                if (this@Web2Fragment.title == null || this@Web2Fragment.title!!.isEmpty()) {

                }
            }

            override fun onJsConfirm(view: WebView?, url: String?, message: String?, jsResult: JsResult?): Boolean {
                return super.onJsConfirm(view, url, message, jsResult)
            }

            // For full-screen video, wvContentLayout is taken out of its parent and the video view
            // is added there instead. The container and callback are kept so onHideCustomView can
            // reverse the swap.
            override fun onShowCustomView(view: View?, customViewCallback: IX5WebChromeClient.CustomViewCallback?) {
                val normalView = requireView().findViewById<FrameLayout>(R.id.wvContentLayout)
                val viewGroup = normalView.parent as ViewGroup
                viewGroup.removeView(normalView)
                viewGroup.addView(view)
                myVideoView = view
                myNormalView = normalView
                callback = customViewCallback
            }

            // Tells the player the custom view is gone, at most once, since the callback is nulled
            // afterward. It then puts the saved container back into the parent that holds the
            // video view.
            override fun onHideCustomView() {
                if (callback != null) {
                    callback?.onCustomViewHidden()
                    callback = null
                }
                if (myVideoView != null) {
                    val viewGroup = myVideoView!!.parent as ViewGroup
                    viewGroup.removeView(myVideoView)
                    viewGroup.addView(myNormalView)
                }
            }

            override fun onJsAlert(webview: WebView?, url: String?, message: String?, jsResult: JsResult?): Boolean {
                return super.onJsAlert(null, url, message, jsResult)
            }

            // newProgress runs from 0 to 100, and the bar is made visible again when an earlier
            // onPageFinished hid it.
            override fun onProgressChanged(webview: WebView?, newProgress: Int) {
                super.onProgressChanged(webview, newProgress)

                if (requireView().findViewById<ProgressBar>(R.id.mProgressBar)?.visibility == View.GONE) {
                    requireView().findViewById<ProgressBar>(R.id.mProgressBar)?.visibility = View.VISIBLE
                }
                requireView().findViewById<ProgressBar>(R.id.mProgressBar)?.progress = newProgress
            }
        }

        mWebView?.setDownloadListener { _, _, _, _, _ ->

        }

        // Storage folders come from getDir, which makes private app directories. An app cache size
        // of Long.MAX_VALUE sets no practical limit.
        val builtInSettings = mWebView?.settings
        if (builtInSettings != null) {
            builtInSettings.allowFileAccess = true
            builtInSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            builtInSettings.setSupportZoom(true)
            builtInSettings.builtInZoomControls = true
            builtInSettings.useWideViewPort = true
            builtInSettings.setSupportMultipleWindows(false)

            builtInSettings.setAppCacheEnabled(true)
            builtInSettings.domStorageEnabled = true
            builtInSettings.javaScriptEnabled = true
            builtInSettings.setGeolocationEnabled(true)
            builtInSettings.setAppCacheMaxSize(java.lang.Long.MAX_VALUE)

            builtInSettings.setAppCachePath(_mActivity.getDir("appcache", Context.MODE_PRIVATE).path)
            builtInSettings.setDatabasePath(_mActivity.getDir("databases", Context.MODE_PRIVATE).path)
            builtInSettings.setGeolocationDatabasePath(_mActivity.getDir("geolocation", Context.MODE_PRIVATE).path)
            builtInSettings.pluginState = WebSettings.PluginState.ON_DEMAND
        }
        // Nothing is loaded when no URL was passed.
        url?.let { mWebView?.loadUrl(it) }

        // createInstance has to run before getInstance, which then pushes cookies to storage.
        CookieSyncManager.createInstance(context)
        CookieSyncManager.getInstance().sync()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mWebView?.destroy()
    }

    /**
     * Returning true consumes the back key after one step back in page history. Otherwise the base
     * class decides.
     */
    override fun onBackPressedSupport(): Boolean {
        if (mWebView?.canGoBack() == true) {
            mWebView?.goBack()
            return true
        }
        return super.onBackPressedSupport()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_web_2
    }

    companion object {
        private const val ARG_URL = "url"
        private const val ARG_TITLE = "title"

        /**
         * The title defaults to "", which the check in onActivityCreated treats as no title.
         */
        fun newInstance(url: String, title: String = ""): Web2Fragment {
            val args = Bundle()
            args.putString(ARG_URL, url)
            args.putString(ARG_TITLE, title)
            val fragment = Web2Fragment()
            fragment.arguments = args
            return fragment
        }
    }
}
