/*
 * Builds a centred confirmation dialog from the dialog_tip layout, with chained setters for the
 * title, body, button labels and the confirm and cancel callbacks. The constructor inflates the
 * view, wraps it in a CommonDialog and wires every click handler at once. Setters called
 * afterwards only change text or replace the callback those handlers read at click time. Each
 * setter returns the same instance, so calls can be chained before show.
 */
package com.brinetra.rds.base.view

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.brinetra.rds.R

class TipDialog constructor(val context: Context) {

    companion object {
        fun builder(context: Context): TipDialog {
            return TipDialog(context)
        }
    }

    private val mView: View
    private var dialog: CommonDialog? = null
    /**
     * Defaults to a no-op, so confirm just dismisses when no listener was added. It is read when
     * the click happens, so replacing it after init still takes effect.
     */
    private var listener: () -> Unit = { }
    private var cancellistener: () -> Unit = { }

    private var title_tv: TextView? = null
    private var content_tv: TextView? = null
    private var del_tv: TextView? = null
    private var edt_tv: TextView? = null

    init {
        mView = LayoutInflater.from(context).inflate(R.layout.dialog_tip, null)

        dialog = CommonDialog(context, gravity = Gravity.CENTER)
        dialog?.setup(mView)

        title_tv = mView.findViewById(R.id.title_tv)
        content_tv = mView.findViewById(R.id.content_tv)

        del_tv = mView.findViewById(R.id.del_tv)
        edt_tv = mView.findViewById(R.id.edt_tv)

        // The back icon closes the dialog without calling either callback.
        mView.findViewById<View>(R.id.back_iv).setOnClickListener { dialog?.dismiss() }

        del_tv?.apply {
            setOnClickListener {
                // The callback runs before the dialog is dismissed.
                cancellistener.invoke()
                dialog?.dismiss()
            }
        }
        edt_tv?.apply {
            setOnClickListener {
                listener.invoke()
                dialog?.dismiss()
            }
        }
    }

    fun addConfirmListener(listener: () -> Unit): TipDialog {
        this.listener = listener
        return this
    }

    fun addCancelListener(listener: () -> Unit): TipDialog {
        this.cancellistener = listener
        return this
    }

    fun setTitle(str: String): TipDialog {
        title_tv?.text = str
        return this
    }

    fun setContent(str: String): TipDialog {
        content_tv?.text = str
        return this
    }

    fun setConfirmTv(str: String): TipDialog {
        edt_tv?.text = str
        return this
    }

    fun setCancelTv(str: String): TipDialog {
        del_tv?.text = str
        return this
    }

    fun show() {
        // The init block always assigns dialog, and nothing in this class reassigns it.
        dialog!!.show()
    }
}
