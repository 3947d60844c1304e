/*
 * Shows a page in a platform WebView built in code and added to wvContentLayout. onCreate reads
 * the URL and title that newInstance stores in the arguments. onActivityCreated then calls
 * initWebView, since the view lookups need the inflated layout. The WebViewClient uses the web
 * view's hit test result to tell tapped links from redirects: http and https pages stay in the web
 * view and other schemes go to outside apps through ACTION_VIEW. onDestroyView detaches and
 * destroys the web view, and the back key walks page history first.
 */
package com.brinetra.rds.base.common

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.brinetra.rds.R
import com.brinetra.rds.base.toast

class WebFragment : EasyBaseBackFragment() {
    private var url: String? = null
    private var title: String? = null
    /**
     * Null before initWebView and after clearWebViewResource, so any call through it then does
     * nothing.
     */
    private var wb: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        url = arguments?.getString(ARG_URL)
        title = arguments?.getString(ARG_TITLE)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initWebView()
        hideSoftInput()
    }

    private fun initWebView() {
        wb = WebView(_mActivity.applicationContext)

        val webSettings = wb?.settings
        webSettings?.javaScriptEnabled = true
        webSettings?.useWideViewPort = true                      //将图片调整到适合webview的大小
        webSettings?.loadWithOverviewMode = true                 //缩放至屏幕的大小
        webSettings?.builtInZoomControls = true                  //显示放大缩小按钮
        webSettings?.setSupportZoom(true)                        //支持缩放
        webSettings?.displayZoomControls = false                 //隐藏webview缩放按钮
        webSettings?.blockNetworkImage = false                   //是否阻止加载网络图片  协议http or https

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings?.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW //允许混合内容
        }

        wb?.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Uses a non-null lookup, so the layout must contain mProgressBar.
                requireView().findViewById<ProgressBar>(R.id.mProgressBar).progress = newProgress
            }
        }

        wb?.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                requireView().findViewById<ProgressBar>(R.id.mProgressBar).visibility = View.GONE
            }

            override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
                Log.e("***", "shouldOverrideUrlLoading==>$url")
                val hitTestResult = webView?.hitTestResult

                // extra为空字符串或类型未知时，定义为重定向
                if (hitTestResult?.extra?.isEmpty() != true
                    && hitTestResult?.type != WebView.HitTestResult.UNKNOWN_TYPE
                ) {
                    // 非http/https链接交给第三方应用打开
                    if (url == null || (!url.startsWith("http://") && !url.startsWith("https://"))) {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            intent.component = null
                            intent.selector = null
                            // Started from the hosting activity with no extra flags, so the target
                            // joins its task as the intent resolves.
                            _mActivity?.startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            toast("未找到第三方应用")
                        }
                        return true
                    }

                    webView?.loadUrl(url)
                    return false
                }

                // 重定向到http/https链接时由本WebView继续加载
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) return false
                Log.e("重定向", "重定向: " + hitTestResult!!.type + " && EXTRA（）" + hitTestResult.extra + "------")
                Log.e("重定向", "GetURL: " + webView?.url + "\ngetOriginalUrl()" + webView?.originalUrl)
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    _mActivity?.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    toast("未找到第三方应用")
                }

                return true
            }
        }

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        wb?.layoutParams = params
        wb?.loadUrl(url ?: "")

        // The view is attached after loading starts and fills the LinearLayout.
        requireView().findViewById<LinearLayout>(R.id.wvContentLayout).addView(wb)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearWebViewResource()
    }

    /**
     * 释放WebView资源
     */
    private fun clearWebViewResource() {
        // Child views are removed, the view is detached from its parent, and history is cleared
        // before destroy. Nulling the field afterward makes a second call and later back presses
        // do nothing.
        wb?.let {
            it.removeAllViews()
            (it.parent as ViewGroup).removeView(it)
            it.tag = null
            it.clearHistory()
            it.destroy()
            wb = null
        }
    }

    override fun onBackPressedSupport(): Boolean {
        // A missing web view counts as unable to go back.
        if (wb?.canGoBack() ?: false) {
            wb?.goBack()
            return true
        }
        return super.onBackPressedSupport()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_web
    }

    companion object {
        private const val ARG_URL = "url"
        private const val ARG_TITLE = "ARG_TITLE"

        /**
         * The title goes into the bundle only when it is given, and getString then returns null
         * for a missing title.
         */
        fun newInstance(url: String, title: String? = null): WebFragment {
            val args = Bundle()
            args.putString(ARG_URL, url)
            title?.let { args.putString(ARG_TITLE, title) }

            val fragment = WebFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
