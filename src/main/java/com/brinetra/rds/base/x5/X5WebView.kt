package com.brinetra.rds.base.x5

import android.content.Context
import android.util.AttributeSet
import com.tencent.smtt.sdk.WebView

/**
 * The Tencent X5 web view that Web2Fragment creates in code and configures itself.
 */
class X5WebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs)
