/*
 * Shows a centered dialog with one tunnel's details and a list of its port mappings, where each
 * row shows that mapping's live connection state from TunnelManager. Callers chain setBean then
 * start. onActivityCreated wires the buttons and installs the adapter, and only then does initData
 * read the bean once and submit the mapping list. A TunnelManager state listener rebinds every row
 * when an event matches this tunnel's c_id, and onDestroy removes it.
 */
package com.brinetra.rds

import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brinetra.rds.base.Adapter
import com.brinetra.rds.base.common.BaseDialogFragment
import com.brinetra.rds.base.jumpWebView
import com.brinetra.rds.base.startApp
import com.brinetra.rds.base.view.TextDetailLayout
import com.brinetra.rds.data.room.MoreTunnelItem
import com.brinetra.rds.data.room.TunnelBean
import com.brinetra.rds.tunnel.TunnelManager

class DetailFragment : BaseDialogFragment() {

    override fun getGravity(): Int {
        return Gravity.CENTER
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_detail
    }

    /**
     * Must be set through setBean before the dialog's view is created, since initData reads it
     * only once; if it is null, the fields and list stay empty.
     */
    private var bean: TunnelBean? = null

    /**
     * Backing list handed to the adapter; initData clears and refills it.
     */
    private val tunnels = mutableListOf<MoreTunnelItem>()

    /**
     * Returns this so a call can be chained straight into start.
     */
    fun setBean(bean: TunnelBean): DetailFragment {
        this.bean = bean
        return this
    }

    fun start(context: FragmentActivity) {
        // Showing again is a no-op while this instance is already added, visible or being removed.
        if (isAdded || isVisible || isRemoving) return
        val transaction = context.supportFragmentManager.beginTransaction()
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        show(transaction, DetailFragment::class.java.simpleName)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        addClick(requireView().findViewById<ImageView>(R.id.close_img)) { dismiss() }
        // Dismisses first, then opens AddFragment for the same bean; nothing is opened when bean
        // is null.
        addClick(requireView().findViewById<TextView>(R.id.edt_tv)) {
            dismiss()
            bean?.let {
                start(AddFragment.getInstance(it))
            }
        }
        addClick(requireView().findViewById<TextView>(R.id.del_tv)) {
            // bean!! throws if no bean was set; the delete and dismiss run only inside the
            // callback given to showDelDialog.
            _mActivity.showDelDialog(bean!!, {
                // If the fragment is detached by the time the callback runs, context is null, so
                // the delete is skipped but dismiss still runs.
                context?.let { context1 -> context1.delTunnelToDB(bean!!) }
                dismiss()
            })
        }
        addClick(requireView().findViewById<FrameLayout>(R.id.mRootLayout)) {
            dismiss()
        }
        // The adapter must exist before initData, which casts it to Adapter to submit the list.
        requireView().findViewById<RecyclerView>(R.id.more_recyclerview).run {
            layoutManager = LinearLayoutManager(context)
            adapter = providerAdapter()
        }
        initData()

        // Refresh the list when the connection state of this tunnel changes
        TunnelManager.addConnectStateChangeListener {
            var isUse = false
            // Events for other tunnels are ignored, and a null bean never matches.
            bean?.c_id?.let { id -> if (it.id == id) isUse = true }
            if (isUse) {
                // The rebind is posted to the UI thread, and notifyDataSetChanged makes every row
                // query TunnelManager again in providerAdapter.
                _mActivity.runOnUiThread {
                    if (requireView().findViewById<RecyclerView>(R.id.more_recyclerview)?.adapter != null) {
                        Log.e("***", "===>范德萨发")
                        (requireView().findViewById<RecyclerView>(R.id.more_recyclerview)?.adapter as Adapter<MoreTunnelItem>)
                            .notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the listener registered in onActivityCreated.
        TunnelManager.removeConnectStateChangeListener()
    }

    private fun initData() {
        bean?.let { bean ->
            requireView().findViewById<TextDetailLayout>(R.id.name_layout).setText(bean.name)
            requireView().findViewById<TextDetailLayout>(R.id.server_id_layout)
                .setText(bean.server_id)
            requireView().findViewById<TextDetailLayout>(R.id.link_type_layout)
                .setText(bean.connectVo)
            // The encrypted flag selects one of two fixed labels.
            if (bean.encrypted) {
                requireView().findViewById<TextDetailLayout>(R.id.is_encryption_layout)
                    .setText("加密")
            } else {
                requireView().findViewById<TextDetailLayout>(R.id.is_encryption_layout)
                    .setText("不加密")
            }
            // An empty bind_app_name shows a fixed fallback label, but the copy click branches on
            // bind_app_pack_name instead.
            if (bean.bind_app_name.isNotEmpty()) {
                requireView().findViewById<TextDetailLayout>(R.id.bind_layout)
                    .setText(bean.bind_app_name)
            } else {
                requireView().findViewById<TextDetailLayout>(R.id.bind_layout).setText("内置浏览器")
            }


            // Cleared first so that repeated calls do not append duplicate rows.
            tunnels.clear()
            if (bean.ports.isNotEmpty()) {
                tunnels.addAll(TunnelBean.convertMoreTunnel(bean.ports).data)
            }
            // The header shows the row count, so three mappings show "(3)" and empty ports show
            // "(0)".
            requireView().findViewById<TextView>(R.id.more_tip_tv).setText("映射关系(${tunnels.size})")
            (requireView().findViewById<RecyclerView>(R.id.more_recyclerview).adapter as Adapter<MoreTunnelItem>).submitList(
                tunnels
            )

            // With more than one row, scrolls back to the top after 150 ms; it uses view? because
            // the fragment may be gone by then.
            if (tunnels.size > 1) {
                requireView().findViewById<RecyclerView>(R.id.more_recyclerview).postDelayed({
                    view?.findViewById<NestedScrollView>(R.id.nestedScrollView)
                        ?.smoothScrollTo(0, 0)
                }, 150)
            }
        }

    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        requireView().findViewById<NestedScrollView>(R.id.nestedScrollView)
            .smoothScrollTo(0, 0)
    }

    private fun providerAdapter(): Adapter<MoreTunnelItem> {
        return Adapter<MoreTunnelItem>(
            R.layout.item_more_p2p_detail
        ) { iv, index, item ->
            val server = "${bean?.server_address}:${item.server_port}"
            val client = "${bean?.client_address}:${item.client_port}"
            iv.findViewById<TextView>(R.id.server_address_tv).setText(server)
            iv.findViewById<TextView>(R.id.client_address_tv).setText(client)
            // When no bean is set, the query falls back to -1, empty strings, TCP and unencrypted.
            val connectItem =
                TunnelManager.query(
                    bean?.c_id ?: -1,
                    bean?.group_name ?: "",
                    bean?.server_id ?: "",
                    server,
                    client,
                    bean?.isTcp ?: true,
                    bean?.encrypted ?: false
                )
            // On success, the state text comes from getType and is shown in green; otherwise it is
            // the item's err or a fixed fallback, shown in red.
            if (connectItem != null && connectItem.isSuc) {
                iv.findViewById<TextView>(R.id.state_tv)
                    .setText(TunnelManager.getType(bean?.server_id ?: "", bean?.group_name ?: "", connectItem.code))
                iv.findViewById<TextView>(R.id.state_tv)
                    .setTextColor(iv.resources.getColor(R.color.color_00A031))
            } else {
                iv.findViewById<TextView>(R.id.state_tv).setText(connectItem?.err ?: "未连接")
                iv.findViewById<TextView>(R.id.state_tv)
                    .setTextColor(iv.resources.getColor(R.color.color_F66767))
            }
            iv.findViewById<FrameLayout>(R.id.copy_layout).setOnClickListener {
                // With a bound package, the click copies the client address and launches that app;
                // otherwise it opens a web view at the client address.
                if (bean?.bind_app_pack_name?.isNotEmpty() == true) {
                    iv.context.copy(
                        iv.findViewById<TextView>(R.id.client_address_tv).text.toString()
                    )
                    iv.context.startApp(bean!!.bind_app_pack_name)
                } else {
                    this@DetailFragment.jumpWebView(
                        iv.findViewById<TextView>(R.id.client_address_tv).text.toString()
                    )
                }
            }
        }
    }
}
