/*
 * Builds a centered two-button confirm dialog on CommonDialog: callers use builder, chain
 * addConfirmListener, setTitle and setContent, then call show. When isShowLinkType is true,
 * construction registers a TunnelManager listener that rewrites the content text with
 * getOwnConnectVo. Any dismissal removes that listener.
 */
package com.brinetra.rds.base.view

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.brinetra.rds.R
import com.brinetra.rds.tunnel.TunnelManager
import org.jetbrains.anko.runOnUiThread

/**
 * 对话框2
 */
class Tip2Dialog(context: Context, isShowLinkType: Boolean) {

    private lateinit var mView: View
    private var dialog: CommonDialog? = null
    val context: Context
    private var title_tv: TextView? = null
    internal var content_tv: TextView? = null
    private var cancel_tv: TextView? = null
    private var del_tv: TextView? = null

    val isShowLinkType: Boolean

    /**
     * Defaults to a no-op, so confirm only dismisses until addConfirmListener replaces it.
     */
    private var listener : ()->Unit = {}

    init {
        this.context = context
        this.isShowLinkType = isShowLinkType

        mView = LayoutInflater.from(this.context).inflate(R.layout.dialog_tip2, null)
        dialog = CommonDialog(this.context, gravity = Gravity.CENTER)
        dialog?.setup(mView)

        title_tv = mView.findViewById(R.id.title_tv)
        content_tv = mView.findViewById(R.id.content_tv)
        cancel_tv = mView.findViewById(R.id.cancel_tv)

        // Confirm runs the confirm listener first. Both buttons dismiss, and dismissal always
        // triggers the listener removal below.
        mView.findViewById<View>(R.id.confirm_tv).setOnClickListener {
            listener.invoke()
            dialog?.dismiss()
        }

        cancel_tv?.setOnClickListener {
            dialog?.dismiss()
        }



        dialog?.setOnDismissListener {
            TunnelManager.removeOwnConnectChangeListener()
        }
        // Registered at construction rather than in show, so updates can arrive before the dialog
        // is visible, and each one overwrites text given to setContent.
        if (isShowLinkType)
            TunnelManager.addOwnConnectChangeListener {
                // runOnUiThread moves the TextView update to the main thread, whatever thread
                // calls the listener.
                this.context.runOnUiThread {
                    content_tv?.text = TunnelManager.getOwnConnectVo()
                }
            }
    }

    fun addConfirmListener(listener: () -> Unit) : Tip2Dialog {
        this.listener = listener
        return this
    }

    fun setTitle(str: String) : Tip2Dialog {
        title_tv?.text = str
        return this
    }

    fun setContent(str: String): Tip2Dialog {
        content_tv?.text = str
        return this
    }

    fun show() {
        // dialog is always assigned in init, so the non-null assertion holds.
        dialog!!.show()
    }

    companion object {
        fun builder(context: Context,isShowLinkType: Boolean): Tip2Dialog {
            return Tip2Dialog(context,isShowLinkType)
        }
    }
}
