/*
 * Collects a server port and a client port for one tunnel entry in a centred CommonDialog and
 * passes them to a caller-supplied callback once they pass validation. Callers chain the
 * builder-style setters to install callbacks and optionally prefill from a MoreTunnelItem, then
 * call show. Each setter replaces the previous callback. Every button that closes the dialog first
 * calls the hide-soft-input callback, and only the confirm button calls the result callback.
 */
package com.brinetra.rds.base.view

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import com.brinetra.rds.R
import com.brinetra.rds.base.toast
import com.brinetra.rds.data.room.MoreTunnelItem

class AddMoreTunnelDialog(val context: Context) {
    private val mView: View = LayoutInflater.from(context).inflate(R.layout.dialog_add_more_tunnel, null)
    private val dialog: CommonDialog = CommonDialog(context, gravity = Gravity.CENTER)
    /**
     * Passed back unchanged to the confirm callback. It stays -1 unless setData supplies a
     * position.
     */
    private var index = -1
    private var listener: (Int, String, String) -> Unit = { _, _, _ -> }
    private var showSoftInputListener: (View) -> Unit = {}
    private var hideSoftInputListener: () -> Unit = {}
    /**
     * Returns true when a client port is already taken. The default accepts every port.
     */
    private var isRepeatListener: (String) -> Boolean = { false }
    private var more_server_port_input_layout: CommonInputLayout? = null
    private var more_client_port_input_layout: CommonInputLayout? = null

    init {
        dialog.setup(mView)
        more_server_port_input_layout = mView.findViewById(R.id.more_server_port_input_layout)
        more_client_port_input_layout = mView.findViewById(R.id.more_client_port_input_layout)
        mView.findViewById<View>(R.id.btnCancelFl).setOnClickListener {
            hideSoftInputListener()
            dialog.dismiss()
        }
        // Checks run in this order: both fields non-empty, then each port valid via isAvailable,
        // then the client port not repeated. The first failure shows a toast and returns, leaving
        // the dialog open.
        mView.findViewById<View>(R.id.btnOKFl).setOnClickListener {
            if (more_server_port_input_layout?.getContent()?.isEmpty() == true) {
                context.toast("请输入服务端端口")
                return@setOnClickListener
            }
            if (more_client_port_input_layout?.getContent()?.isEmpty() == true) {
                context.toast("请输入客户端端口")
                return@setOnClickListener
            }
            if (!more_server_port_input_layout!!.isAvailable()) {
                context.toast("请输入有效的服务端端口")
                return@setOnClickListener
            }
            if (!more_client_port_input_layout!!.isAvailable()) {
                context.toast("请输入有效的客户端端口")
                return@setOnClickListener
            }
            if (isRepeatListener(more_client_port_input_layout?.getContent() ?: "")) {
                context.toast("客户端端口重复,请换一个")
                return@setOnClickListener
            }
            // Soft input is hidden before the callback runs, and the dialog is dismissed last.
            hideSoftInputListener()
            listener(
                index,
                more_server_port_input_layout?.getContent() ?: "",
                more_client_port_input_layout?.getContent() ?: ""
            )
            dialog.dismiss()
        }
        mView.findViewById<View>(R.id.closeDialogFl).setOnClickListener {
            hideSoftInputListener()
            dialog.dismiss()
        }
    }

    /**
     * Fills both fields from the item and records its position. It can be called before show
     * because the view is inflated at construction.
     */
    fun setData(index: Int, item: MoreTunnelItem): AddMoreTunnelDialog {
        more_server_port_input_layout?.setContent(item.server_port)
        more_client_port_input_layout?.setContent(item.client_port)
        this.index = index
        return this
    }

    fun addConfirmListener(listener: (Int, String, String) -> Unit): AddMoreTunnelDialog {
        this.listener = listener
        return this
    }

    fun addIsRepeatListener(isRepeatListener: (String) -> Boolean): AddMoreTunnelDialog {
        this.isRepeatListener = isRepeatListener
        return this
    }

    fun addShowSoftInputListener(showSoftInputListener: (View) -> Unit): AddMoreTunnelDialog {
        this.showSoftInputListener = showSoftInputListener
        return this
    }

    fun addHideSoftInputListener(hideSoftInputListener: () -> Unit): AddMoreTunnelDialog {
        this.hideSoftInputListener = hideSoftInputListener
        return this
    }

    /**
     * The soft-input callback receives the server port's edit field, and only after the dialog has
     * been shown.
     */
    fun show() {
        dialog.show()
        more_server_port_input_layout?.edt?.let {

            showSoftInputListener(it)
        }
    }

    companion object {
        fun builder(context: Context) = AddMoreTunnelDialog(context)
    }
}
