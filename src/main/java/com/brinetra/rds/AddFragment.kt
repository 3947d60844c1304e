/*
 * Creates or edits one tunnel mapping: a name, server id, server and client addresses, a primary
 * port pair plus extra port pairs, a TCP/HTTP choice, an encryption flag and an optional bound
 * app. The TunnelBean passed to getInstance chooses the mode: null means create, non-null means
 * edit. onActivityCreated wires the listeners, then initData fills the fields, and the refresh
 * methods draw connectType, encrypted and bindApp onto the widgets. moreTunnel is the state shared
 * by the recycler adapter, the add/edit dialogs and confirm. confirm validates the input, builds a
 * new TunnelBean, tears down changed or dropped tunnels through TunnelManager when editing, hands
 * the bean to addTunnelToDB and pops the screen.
 */
package com.brinetra.rds

import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.brinetra.rds.base.Adapter
import com.brinetra.rds.base.IPAddressValidator
import com.brinetra.rds.base.InstallApp
import com.brinetra.rds.base.common.BaseBackFragment
import com.brinetra.rds.base.enable
import com.brinetra.rds.base.setVisibility
import com.brinetra.rds.base.toast
import com.brinetra.rds.base.view.AddMoreTunnelDialog
import com.brinetra.rds.data.entity.getUserInfo
import com.brinetra.rds.data.room.MoreTunnel
import com.brinetra.rds.data.room.MoreTunnelItem
import com.brinetra.rds.data.room.TunnelBean
import com.brinetra.rds.tunnel.TunnelManager
import kotlinx.android.synthetic.main.fragment_add.view.*
import kotlin.concurrent.thread

class AddFragment : BaseBackFragment() {
    private var bean: TunnelBean? = null
    /**
     * Holds only the extra port pairs while the user edits, because initData moves the bean's
     * first pair into the primary port fields. confirm inserts the primary pair at index 0 just
     * before saving. Every submitList call hands the adapter this same list instance.
     */
    val moreTunnel = mutableListOf<MoreTunnelItem>()
    /**
     * Set only by the touch listeners: 0 from tcp_checkbox, 1 from http_checkbox. refreshConnectUi
     * treats any value other than 0 as HTTP.
     */
    private var connectType = 0// 连接类型 默认tcp
    private var encrypted = false// 是否加密  默认否
    /**
     * Null means no bound app, and refreshBindAppUi then shows the built-in browser label. The
     * picker clears it by returning an app whose packName is "-1".
     */
    var bindApp: InstallApp? = null
    companion object {
        private const val ARG_BEAN = "ARG_BEAN"
        /**
         * The bean travels as a Parcelable argument and is read back in onCreate, so edit mode is
         * kept when the fragment is recreated from its arguments.
         */
        fun getInstance(bean: TunnelBean?): AddFragment {
            val bundle = Bundle()
            bundle.putParcelable(ARG_BEAN, bean)
            val fragment = AddFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            bean = it.getParcelable(ARG_BEAN)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_add
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        addClick(requireView().action_bar.backView) {
            pop()
        }

        // Clears only the extra port pairs. The primary port fields keep their text.
        addClick(requireView().clear_more_p2p_layout) {
            moreTunnel.clear()
            (requireView().more_recyclerview.adapter as Adapter<MoreTunnelItem>).submitList(moreTunnel)
            requireView().more_recyclerview.setVisibility(false)
        }
        addClick(requireView().add_more_p2p_layout) {
            // The repeat listener uses isRepeatClientPort, so a new extra pair cannot reuse the
            // primary client port or any existing extra client port.
            AddMoreTunnelDialog.builder(_mActivity)
                .addShowSoftInputListener {
                    showSoftInput(it)
                }
                .addHideSoftInputListener {
                    // The hide is posted 300 ms later on the recycler view rather than run at
                    // once. The safe call skips it when the view lookup yields null.
                    requireView().more_recyclerview?.postDelayed({
                        hideSoftInput()
                    }, 300)
                }
                .addIsRepeatListener { clientPort: String ->
                    isRepeatClientPort(clientPort)
                }
                .addConfirmListener { id: Int, serverPort: String, clientPort: String ->
                    moreTunnel.add(MoreTunnelItem(serverPort, clientPort))
                    (requireView().more_recyclerview.adapter as Adapter<MoreTunnelItem>).submitList(moreTunnel)
                    requireView().more_recyclerview.setVisibility(true)
                }
                .show()
        }

        // Each of the six required fields is hooked to confirm_tv through enable, with isBtnEnable
        // as the check.
        requireView().confirm_tv.enable(requireView().name_input_layout.edt) {
            isBtnEnable()
        }

        requireView().confirm_tv.enable(requireView().server_id_input_layout.edt) {
            isBtnEnable()
        }
        requireView().confirm_tv.enable(requireView().server_address_input_layout.edt) {
            isBtnEnable()
        }

        requireView().confirm_tv.enable(requireView().server_port_input_layout.edt) {
            isBtnEnable()
        }

        requireView().confirm_tv.enable(requireView().client_address_input_layout.edt) {
            isBtnEnable()
        }

        requireView().confirm_tv.enable(requireView().client_port_input_layout.edt) {
            isBtnEnable()
        }

        // In edit mode, confirm runs only from the showEditDialog callback. Both paths pass
        // isCover = true.
        addClick(requireView().confirm_tv) {
            if (bean != null) {
                _mActivity.showEditDialog {
                    confirm(isCover = true)
                }
            } else {
                confirm(isCover = true)
            }
        }

        addClick(requireView().cancel_tv) {
            pop()
        }

        addClick(requireView().bind_bg_view) {
            val dialog = AppsFragment().addListener {
                if (it.packName == "-1") {
                    bindApp = null
                } else {
                    bindApp = it
                }
                refreshBindAppUi()
            }
            dialog.start(_mActivity)
        }



        // The adapter must be set here, before initData runs below, because initData casts
        // more_recyclerview.adapter and submits the list to it.
        requireView().more_recyclerview.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = providerAdapter()
        }

        // Returning true consumes every touch, so the checkbox never toggles itself. State changes
        // only on ACTION_UP and is redrawn by refreshConnectUi, which makes the pair act like
        // radio buttons.
        requireView().tcp_checkbox.setOnTouchListener { v: View, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_UP) {
                connectType = 0
                refreshConnectUi()
            }
            true
        }
        requireView().http_checkbox.setOnTouchListener { v: View, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_UP) {
                connectType = 1
                refreshConnectUi()
            }
            true
        }
        // Same consumed-touch pattern for the encryption pair, driven by refreshEncryptedUi.
        requireView().y_encryption_checkbox.setOnTouchListener { v: View, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_UP) {
                encrypted = true
                refreshEncryptedUi()
            }
            true
        }
        requireView().n_encryption_checkbox.setOnTouchListener { v: View, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_UP) {
                encrypted = false
                refreshEncryptedUi()
            }
            true
        }
        // initData runs first so that connectType, encrypted and bindApp loaded from the bean are
        // what the refresh calls draw. The confirm button state is then computed from the filled
        // fields.
        initData();
        refreshConnectUi()
        refreshEncryptedUi()
        refreshBindAppUi()
        requireView().confirm_tv.setEnabled(isBtnEnable())
    }

    /**
     * In create mode both addresses default to 127.0.0.1. In edit mode the bean's first
     * moreTunnels entry fills the primary port fields and the rest go to moreTunnel. For example,
     * [(80,8080),(443,8443)] gives primary 80/8080 and one list row, 443/8443.
     */
    private fun initData() {
        if (bean != null) {
            requireView().action_bar.setTitleText("编辑映射")
            requireView().confirm_tv.text = "保存"
        } else {
            requireView().action_bar.setTitleText("新建映射")
            requireView().confirm_tv.text = "新建"
            requireView().server_address_input_layout.setContent("127.0.0.1")
            requireView().client_address_input_layout.setContent("127.0.0.1")
        }
        bean?.let {
            requireView().name_input_layout.setContent(it.name)
            requireView().server_id_input_layout.setContent(it.server_id)
            requireView().server_address_input_layout.setContent(it.server_address)
            requireView().client_address_input_layout.setContent(it.client_address)
            connectType = it.connect_type
            encrypted = it.encrypted

            // An empty package name means no bound app. The app is rebuilt from the stored package
            // name and app name, with null as its third argument.
            if(it.bind_app_pack_name.isNotEmpty()){
                bindApp = InstallApp(it.bind_app_pack_name, it.bind_app_name, null)
            }

            moreTunnel.clear()
            it.moreTunnels.forEachIndexed { index, item ->
                if (index == 0) {
                    requireView().server_port_input_layout.setContent(item.server_port)
                    requireView().client_port_input_layout.setContent(item.client_port)
                } else {
                    moreTunnel.add(item)
                }
            }
            (requireView().more_recyclerview.adapter as Adapter<MoreTunnelItem>).submitList(moreTunnel)
            requireView().more_recyclerview.setVisibility(moreTunnel.isNotEmpty())
        }
    }

    /**
     * Requires all six fields to be non-empty, and both primary port fields must also pass
     * isAvailable.
     */
    private fun isBtnEnable(): Boolean {
        return requireView().name_input_layout.getContent().length > 0 && requireView().server_id_input_layout.getContent().length > 0 && requireView().server_address_input_layout.getContent().length > 0 && requireView().server_port_input_layout.getContent().length > 0 && requireView().server_port_input_layout.isAvailable() && requireView().client_address_input_layout.getContent().length > 0 && requireView().client_port_input_layout.getContent().length > 0 && requireView().client_port_input_layout.isAvailable()
    }

    private fun refreshConnectUi() {
        if (connectType == 0) {
            requireView().tcp_checkbox.setChecked(true)
            requireView().http_checkbox.setChecked(false)
        } else {
            requireView().tcp_checkbox.setChecked(false)
            requireView().http_checkbox.setChecked(true)
        }
    }

    private fun refreshEncryptedUi() {
        if (encrypted) {
            requireView().y_encryption_checkbox.setChecked(true)
            requireView().n_encryption_checkbox.setChecked(false)
        } else {
            requireView().y_encryption_checkbox.setChecked(false)
            requireView().n_encryption_checkbox.setChecked(true)
        }
    }

    /**
     * Delegates to MainFragment. If that fragment is not found or the call throws, the result is
     * false, so the name is treated as unique.
     */
    private fun isRepeatName(): Boolean {
        try {
            findFragment(MainFragment::class.java)?.apply {
                return this.isRepeatName(this@AddFragment.requireView().name_input_layout.getContent())
            }
        } catch (e: Exception) {
        }
        return false
    }

    private fun isOpen(): Boolean {
        try {
            findFragment(MainFragment::class.java)?.apply {
                // -988 is the id passed when there is no bean.
                val id = bean?.c_id ?: -988
                return this.isOpen(id)
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Asks MainFragment to unselect the edited bean's c_id. The call requires a non-null bean, and
     * any exception, including the one bean!! throws, is swallowed.
     */
    private fun unSelected() {
        try {
            findFragment(MainFragment::class.java)?.apply {
                val id = bean!!.c_id ?: -11
                this.unSelected(id)
            }
        } catch (e: Exception) {
        }
    }


    /**
     * Returns true when the port equals the primary client port field or any extra pair's client
     * port. On exception it returns false.
     */
    fun isRepeatClientPort(clientPort: String): Boolean {
        try {
            if (requireView().client_port_input_layout.getContent() == clientPort) {
                return true
            }
            return moreTunnel.any {
                it.client_port == clientPort
            }
        } catch (e: Exception) {
        }

        return false
    }

    fun refreshBindAppUi() {
        if (bindApp == null) {
            requireView().bind_app_tv.setText("内置浏览器")
        } else {
            requireView().bind_app_tv.setText(bindApp?.name ?: "")
        }
    }

    /**
     * Binds one extra pair row. Row labels count from 1, so i = 0 shows "(1)". Tapping either port
     * opens the edit dialog for that row.
     */
    private fun providerAdapter(): Adapter<MoreTunnelItem> {
        return Adapter(R.layout.item_more_p2p) { itemView, i, item ->
            requireView().apply {
                val del_layout = itemView.findViewById<ImageView>(R.id.del_more_p2p_img)
                val more_server_port_tv = itemView.findViewById<TextView>(R.id.more_server_port_tv)
                val more_client_port_tv = itemView.findViewById<TextView>(R.id.more_client_port_tv)
                val more_server_port_input_layout =
                    itemView.findViewById<TextView>(R.id.more_server_port_input_layout)
                val more_client_port_input_layout =
                    itemView.findViewById<TextView>(R.id.more_client_port_input_layout)
                more_server_port_tv.text = "服务端端口(${i + 1})"
                more_client_port_tv.text = "客户端端口(${i + 1})"
                more_server_port_input_layout.text = item.server_port
                more_client_port_input_layout.text = item.client_port

                del_layout.setOnClickListener {
                    // Removes by the bound position i and resubmits the same list instance. The
                    // recycler is hidden once no extra pairs remain.
                    moreTunnel.removeAt(i)
                    (more_recyclerview.adapter as Adapter<MoreTunnelItem>).submitList(moreTunnel)

                    if (moreTunnel.isEmpty()) {
                        more_recyclerview.setVisibility(false)
                    }
                }

                more_client_port_input_layout.setOnClickListener {
                    showEditMorePort(i, item)
                }

                more_server_port_input_layout.setOnClickListener {
                    showEditMorePort(i, item)
                }
            }
        }
    }

    /**
     * The repeat check ignores the row's own current client port, so saving an unchanged port is
     * not flagged. The confirm listener mutates moreTunnel[id] in place and refreshes only that
     * row.
     */
    private fun showEditMorePort(index: Int, item: MoreTunnelItem) {
        AddMoreTunnelDialog.builder(_mActivity)
            .setData(index, item)
            .addShowSoftInputListener {
                showSoftInput(it)
            }
            .addHideSoftInputListener {
                requireView().more_recyclerview?.postDelayed({
                    hideSoftInput()
                }, 300)
            }
            .addIsRepeatListener { clientPort: String ->
                clientPort != item.client_port && isRepeatClientPort(clientPort)
            }
            .addConfirmListener { id: Int, serverPort: String, clientPort: String ->
                moreTunnel[id].server_port = serverPort
                moreTunnel[id].client_port = clientPort
                (requireView().more_recyclerview.adapter as Adapter<MoreTunnelItem>).notifyItemChanged(id)
            }
            .show()
    }


    /**
     * Both address checks come before any change to moreTunnel, so a rejected confirm leaves the
     * list untouched. Name uniqueness is checked only in create mode.
     */
    fun confirm(isCover: Boolean) {
        if (!IPAddressValidator.isValidIPAddress(requireView().server_address_input_layout.getContent())) {
            toast("请输入有效的服务端地址")
            return
        }
        if (!IPAddressValidator.isValidIPAddress(requireView().client_address_input_layout.getContent())) {
            toast("请输入有效的客户端地址")
            return
        }
        if (bean == null) {
            if (isRepeatName()) {
                toast("重复的应用名称！！！")
                return
            }
        }

        // Placing the primary pair at index 0 matches the layout initData reads back: index 0 is
        // the primary pair, and later entries are extras.
        moreTunnel.add(
            0, MoreTunnelItem(
                requireView().server_port_input_layout.getContent(),
                requireView().client_port_input_layout.getContent()
            )
        )

        val more = if (moreTunnel.isEmpty()) {
            ""
        } else {
            TunnelBean.convertJson(MoreTunnel(moreTunnel))
        }

        // c_id comes from the edited bean and is null in create mode. s_id falls back to -1, and
        // the group name and client id fall back to empty strings when getUserInfo gives null.
        val newBean = TunnelBean(
            bean?.c_id,
            bean?.s_id ?: -1,
            getUserInfo()?.groupName ?: "",
            getUserInfo()?.clientID ?: "",
            requireView().name_input_layout.getContent(),
            requireView().server_id_input_layout.getContent(),
            server_address = requireView().server_address_input_layout.getContent(),
            client_address = requireView().client_address_input_layout.getContent(),
            more,
            connectType,
            encrypted,
            bindApp?.packName ?: "",
            bindApp?.name ?: "",
            isCover
        )
        if (bean != null) {
            bean!!.apply {
                Log.e("***", "${server_id}  ${newBean.server_id}")
                Log.e("***", "${server_address}  ${newBean.server_address}")
                Log.e("***", "${client_address}  ${newBean.client_address}")
                // Any change to server id, either address, connection type or encryption unselects
                // the old tunnel and removes all of it. delAndDisConnect then runs on a background
                // thread with the old bean.
                if (server_id != newBean.server_id || server_address != newBean.server_address || client_address != newBean.client_address || connect_type != newBean.connect_type || encrypted != newBean.encrypted) {
                    unSelected()
                    thread {
                        context?.let {
                            it.delAndDisConnect(bean!!)
                        }
                    }
                } else {
                    // Compares port pairs by both ports. isCloseOld stays true only if every old
                    // pair is gone. For example, old [(80,8080),(443,8443)] and new
                    // [(80,8080),(22,2222)] tear down 443/8443, and isCloseOld turns false because
                    // 80/8080 survives.
                    var isCloseOld = true
                    for (i in moreTunnels) {
                        var isDropped = true
                        for (j in newBean.moreTunnels) {
                            if (j.client_port == i.client_port && j.server_port == i.server_port) {
                                isDropped = false
                            }
                        }

                        if (isDropped) {
                            // Deletes and disconnects a dropped pair using the old bean's
                            // addresses joined with the old ports, such as server_address +
                            // ":443".
                            TunnelManager.del(
                                bean?.c_id ?: -1,
                                bean!!.group_name,
                                bean!!.server_id,
                                bean!!.server_address + ":" + i.server_port,
                                bean!!.client_address + ":" + i.client_port,
                                bean!!.isTcp,
                                bean!!.encrypted
                            )
                            TunnelManager.disConnect(
                                bean!!.group_name,
                                bean!!.server_id,
                                bean!!.server_address + ":" + i.server_port,
                                bean!!.client_address + ":" + i.client_port,
                                bean!!.isTcp,
                                bean!!.encrypted
                            )
                        } else {
                            isCloseOld = false
                        }
                    }

                    if (isCloseOld) {
                        unSelected()
                    }

                    Log.e("***", "${bean!!.moreTunnels.toString()}")
                    Log.e("***", "${newBean.moreTunnels.toString()}")
                }
            }
        }
        // The new bean is stored for both create and edit. Saving is skipped when the fragment has
        // no context, but the screen is popped either way.
        context?.let {
            it.addTunnelToDB(newBean)
        }
        pop()
    }
}
