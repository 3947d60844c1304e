/*
 * Shows a centred confirmation dialog in which the user must type a fixed code into a
 * CommonInputLayout before the confirm callback runs. Construction inflates dialog_upload_check,
 * wraps it in a CommonDialog and wires every click handler. The chained setters then only change
 * the title or content text, or replace the listener that the confirm handler reads at click time.
 * There is no cancel callback: cancel and back both just dismiss.
 */
package com.brinetra.rds.base.view

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.brinetra.rds.R
import com.brinetra.rds.base.toastErr

class UploadCheckDialog constructor(val context: Context) {

    companion object {
        fun builder(context: Context): UploadCheckDialog {
            return UploadCheckDialog(context)
        }
    }

    private val mView: View
    private var dialog: CommonDialog? = null
    private var listener: () -> Unit = { }

    private var title_tv: TextView? = null
    private var content_tv: TextView? = null
    private var del_tv: TextView? = null
    private var edt_tv: TextView? = null

    init {
        mView = LayoutInflater.from(context).inflate(R.layout.dialog_upload_check, null)

        dialog = CommonDialog(context, gravity = Gravity.CENTER)
        dialog?.setup(mView)

        title_tv = mView.findViewById(R.id.title_tv)
        content_tv = mView.findViewById(R.id.content_tv)
        // This view is kept local because only the confirm handler below captures it.
        val input_content_cil = mView.findViewById<CommonInputLayout>(R.id.input_content_cil)

        del_tv = mView.findViewById(R.id.del_tv)
        edt_tv = mView.findViewById(R.id.edt_tv)

        mView.findViewById<View>(R.id.back_iv).setOnClickListener { dialog?.dismiss() }

        del_tv?.apply {
            setOnClickListener {
                dialog?.dismiss()
            }
        }
        edt_tv?.apply {
            setOnClickListener {
                // Compares the entered text with a fixed literal. On a match the listener runs and
                // the dialog closes. Otherwise the dialog stays open and an error toast is shown,
                // so the user can try again.
                if ("AXUS123456" == input_content_cil.getContent())
                {
                    listener.invoke()
                    dialog?.dismiss()
                }
                else
                {
                    this@UploadCheckDialog.context.toastErr("验证码不正确")
                }
            }
        }
    }

    fun addConfirmListener(listener: () -> Unit): UploadCheckDialog {
        this.listener = listener
        return this
    }

    fun setTitle(str: String): UploadCheckDialog {
        title_tv?.text = str
        return this
    }

    fun setContent(str: String): UploadCheckDialog {
        content_tv?.text = str
        return this
    }

    fun show() {
        dialog!!.show()
    }
}
