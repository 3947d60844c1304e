/*
 * Single-method callback; implementers receive one string argument per call.
 */
package com.brinetra.rds.base.x5;

/**
 * 与js交互时用到的方法，在js里直接调用的
 */
public interface WebViewJavaScriptFunction {
    void onJsFunctionCalled(String jSon);
}
