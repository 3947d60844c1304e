// Stand-in for com.mic.etoast2.Toast (EToast2, which no registry here serves). Not the library:
// hands the text on to Android's own toast.
package com.mic.etoast2

import android.content.Context

class Toast private constructor(private val toast: android.widget.Toast) {

    fun show() = toast.show()

    companion object {
        @JvmStatic
        fun makeText(context: Context, text: CharSequence, duration: Int) =
            Toast(android.widget.Toast.makeText(context, text, duration))
    }
}
