package com.brinetra.rds.base

import android.content.Context
import android.util.Log

/**
 * The app's log: each message goes to logcat at error level.
 */
object MyLog {

    /**
     * Called once from App.onCreate; nothing needs the context yet, so this keeps none.
     */
    fun init(context: Context) {
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
