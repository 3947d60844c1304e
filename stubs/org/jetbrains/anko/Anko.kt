// Stand-in for the two Anko (org.jetbrains.anko) helpers the app calls; Anko is not served by any
// registry here. Not the library: dp to pixels, and running a block on the main thread.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

/** Runs [f] at once on the main thread, or posts it there from any other thread. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}
