/*
 * Shows the logged-in user's tunnel mappings from Room as a swipeable list, where each row's
 * switch opens or closes one TunnelManager connection per mapping. onActivityCreated wires the
 * action-bar popup, the empty-state link, the adapter and the kick listener. It then observes the
 * database through loadData and asks NetInitDataManager for data. Once that first load finishes,
 * tunnels whose ids are in the saved selector list are reconnected. selectorData is the shared
 * record of open tunnel ids; the switches, the sync listener and delete all change it, and each
 * change is saved through setSelectorIds.
 */
package com.brinetra.rds

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brinetra.rds.base.Adapter
import com.brinetra.rds.base.jumpWebView
import com.brinetra.rds.base.setVisibility
import com.brinetra.rds.base.startApp
import com.brinetra.rds.base.toast
import com.brinetra.rds.base.toastSuc
import com.brinetra.rds.base.common.BaseBackFragment
import com.brinetra.rds.base.view.ActionBar
import com.brinetra.rds.base.view.CommonListPopWindow
import com.brinetra.rds.base.view.Tip2Dialog
import com.brinetra.rds.base.view.TipDialog
import com.brinetra.rds.data.entity.delUserInfo
import com.brinetra.rds.data.entity.getSelectorIds
import com.brinetra.rds.data.entity.setSelectorIds
import com.brinetra.rds.data.entity.getUserInfo
import com.brinetra.rds.data.net.NetInitDataManager
import com.brinetra.rds.data.room.AxusDb
import com.brinetra.rds.data.room.TunnelBean
import com.brinetra.rds.tunnel.TunnelManager
import com.mcxtzhang.swipemenulib.SwipeMenuLayout

import kotlin.concurrent.thread

import org.jetbrains.anko.dip
import org.jetbrains.anko.runOnUiThread

class MainFragment : BaseBackFragment() {
    /**
     * Read once when the fragment is built and used only for the title; other places call
     * getUserInfo again.
     */
    private var user = getUserInfo()
    /**
     * Mirrors the latest Room result. It is cleared and refilled on each emission, and this same
     * list instance is handed to the adapter.
     */
    private val mData = mutableListOf<TunnelBean>()
    private var mCommonListPopWindow: CommonListPopWindow? = null
    /**
     * Starts empty for each new fragment and is filled by addSelected, either from the cloud sync
     * listener or from a switch being turned on.
     */
    private val selectorData = mutableListOf<Int>()  // 开启状态数据

    override fun getLayoutId() = R.layout.fragment_main

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The popup is anchored under the action bar with a vertical offset of -20 dp.
        addClick(requireView().findViewById<ActionBar>(R.id.action_bar).addView) {
                    mCommonListPopWindow?.show(requireView().findViewById<ActionBar>(R.id.action_bar), _mActivity.dip(-20))
                }
        // The title is set only when a user is stored; with no user the action bar keeps its
        // default title.
        user?.let { requireView().findViewById<ActionBar>(R.id.action_bar).setTitleText(it.clientID) }

        initPop()
        initEmptyUI()

        requireView().findViewById<RecyclerView>(R.id.recycler_view).run {
            layoutManager = LinearLayoutManager(context)
            adapter = providerAdapter()
        }

        TunnelManager.addKickListener {
            // The listener may be called off the main thread, hence the hop to the UI thread; when
            // the fragment has no context the block is skipped.
            context?.runOnUiThread {
                Tip2Dialog.builder(_mActivity, false)
                    .setTitle("下线通知")
                    .setContent("你的帐号被踢出下线，请确定帐号信息安全")
                    .show()
                // Passes false, so the tunnels are not stopped here; only user info is cleared
                // before returning to login.
                logout(false)
            }
        }

        // The observer is registered before getData runs, but its first emission arrives
        // asynchronously. The listener below only sees whatever mData holds when it fires.
        loadData()
        NetInitDataManager.addFirstLoadDataCompleterListener {
            _mActivity.runOnUiThread {

                //加载同步云端数据
                val selectorDatas = getSelectorIds()
                Log.e("***", "==> 拿到数据 => $selectorDatas")
                var isUpdate = false
                mData.forEachIndexed {index, tunnelBean ->
                    Log.e("***","拿到数据 index:$index  $tunnelBean")
                    selectorDatas?.let {
                        if(selectorDatas.contains(tunnelBean.c_id)) {
                            // Each match is saved at once, because addSelected writes the whole
                            // list back through setSelectorIds.
                            addSelected(tunnelBean.c_id)
                            tunnelBean.moreTunnels.forEach {moreTunnel->
                                //开启链接
                                TunnelManager.connectAndCheck(tunnelBean.c_id?:0, tunnelBean.group_name, tunnelBean.server_id,
                                    "${tunnelBean.server_address}:${moreTunnel.server_port}", "${tunnelBean.client_address}:${moreTunnel.client_port}"
                                    , tunnelBean.isTcp,tunnelBean.encrypted )
                            }
                            isUpdate = true
                        }
                    }
                }

                // Rebinding is needed because each switch reads its state from selectorData only
                // at bind time; when no ids matched, nothing changed and no refresh happens.
                if(isUpdate){ (requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter as Adapter<TunnelBean>).notifyDataSetChanged() }
            }
        }

        NetInitDataManager.getData()

    }

    /**
     * Scans every tunnel without stopping early and returns true if any name equals str exactly;
     * an empty list gives false.
     */
    fun isRepeatName(str:String):Boolean{
        var isRepeat = false
        mData.forEach {
            if(it.name == str){
                isRepeat = true
            }
        }
        return isRepeat
    }

    fun isOpen(cID:Int):Boolean{
        return selectorData.contains(cID)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the kick listener so TunnelManager stops calling into this fragment once it
        // is destroyed.
        TunnelManager.removeKickListener()
    }

    private fun loadData() {
        AxusDb.get(App.INSTANCE).run {
            // The query is keyed by group name and client id; when no user is stored, both fall
            // back to empty strings.
            axusDao().queryAll(getUserInfo()?.groupName?:"",getUserInfo()?.clientID?:"")
            .observe(this@MainFragment, Observer {
                mData.run {
                    clear()
                    addAll(it)
                    Log.e("***",mData.toString())
                }.also {
                    // Exactly one of the list and the empty-state text is visible at a time.
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).setVisibility(mData.isNotEmpty())
                    requireView().findViewById<TextView>(R.id.empty_tv).setVisibility(mData.isEmpty())
                    (requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter as Adapter<TunnelBean>).submitList(mData)
                }
            })
        }
    }

    /**
     * The binder receives the row view, its position and the bound TunnelBean; every listener is
     * reattached on each bind.
     */
    private fun providerAdapter() =
        Adapter<TunnelBean>(R.layout.item_main) { item, pos, bean ->
            item.apply { bean.run {

                if(isHttp){
                    findViewById<ImageView>(R.id.type_img).setImageResource(R.mipmap.icon_http)
                }else{
                    findViewById<ImageView>(R.id.type_img).setImageResource(R.mipmap.icon_tcp)
                }

                findViewById<TextView>(R.id.pwd_tv).text = moreTunnels.size.toString() + "组映射"

                findViewById<TextView>(R.id.name_tv).text = name
                // Only the first mapping's client port is shown. With no mappings the port is
                // empty, so the text ends in a bare colon.
                val port = if (moreTunnels.isEmpty()) "" else moreTunnels.get(0).client_port
                findViewById<TextView>(R.id.address_tv).text = client_address +":$port"

                // Closes the swipe menu before opening AddFragment in edit mode with this bean.
                findViewById<ImageView>(R.id.edt_img).setOnClickListener {
                    (item as SwipeMenuLayout).smoothClose()
                    jumpAdd(bean)
                }

                findViewById<ImageView>(R.id.del_img).setOnClickListener {
                    // Runs only after the dialog is confirmed. A null c_id is unselected as -1,
                    // and the row disappears when the Room observer emits the list without it.
                    _mActivity.showDelDialog(bean) {
                        (item as SwipeMenuLayout?)?.quickClose()
                        unSelected(bean.c_id?:-1)
                        item.context.delTunnelToDB(bean)
                        toastSuc("删除成功")
                    }
                }

                findViewById<FrameLayout>(R.id.copy_layout).setOnClickListener {
                    // With a bound package name, the displayed address is copied and that app is
                    // launched; otherwise the address opens in the web view.
                    if(bind_app_pack_name.length > 0){
                        item.context.copy(findViewById<TextView>(R.id.address_tv).text.toString())
                        item.context.startApp(bind_app_pack_name)
                    } else {
                        jumpWebView(findViewById<TextView>(R.id.address_tv).text.toString())
                    }
                }

                findViewById<TextView>(R.id.pwd_tv).setOnClickListener {
                    DetailFragment().setBean(bean).start(_mActivity)
                }

                findViewById<ConstraintLayout>(R.id.content_view).setOnClickListener {
                    // A single mapping behaves like the copy button, and several mappings open the
                    // detail page instead. A long press always opens the detail page.
                    if(moreTunnels.size == 1) {
                        if (bind_app_pack_name.length > 0) {
                            item.context.copy(findViewById<TextView>(R.id.address_tv).text.toString())
                            item.context.startApp(bind_app_pack_name)
                        } else {
                            jumpWebView(findViewById<TextView>(R.id.address_tv).text.toString())
                        }
                    }else{
                        DetailFragment().setBean(bean).start(_mActivity)
                    }
                }

                findViewById<ConstraintLayout>(R.id.content_view).setOnLongClickListener{
                    DetailFragment().setBean(bean).start(_mActivity)
                    true
                }

                //开关
                findViewById<Switch>(R.id.open_switch).isChecked = isSelected(bean)
                // Returning true consumes every touch, so the Switch never toggles itself. On
                // ACTION_UP the code sets the new state explicitly after connecting or
                // disconnecting, and when there are no mappings it does nothing.
                findViewById<Switch>(R.id.open_switch).setOnTouchListener { v, motionEvent ->
                    if(MotionEvent.ACTION_UP == motionEvent.action){
                        if(moreTunnels.isNotEmpty()){
                            if(findViewById<Switch>(R.id.open_switch).isChecked){
                                //断开链接
                                moreTunnels.forEach { moreTunnel ->
                                    TunnelManager.disConnect(group_name,server_id,
                                        "${server_address}:${moreTunnel.server_port}", "${client_address}:${moreTunnel.client_port}",isTcp,encrypted)
                                }
                                findViewById<Switch>(R.id.open_switch).isChecked = false
                                // A null c_id is removed as -1, matching addSelected, which stores
                                // a null id as -1.
                                unSelected(bean.c_id?:-1)
                            }else{
                                //开启链接
                                moreTunnels.forEach { moreTunnel ->
                                    TunnelManager.connectAndCheck(bean.c_id?:0, group_name,server_id,
                                        "${server_address}:${moreTunnel.server_port}", "${client_address}:${moreTunnel.client_port}" ,isTcp,encrypted)
                                }
                                findViewById<Switch>(R.id.open_switch).isChecked = true
                                addSelected(bean.c_id)
                            }
                        }
                    }
                    true
                }
            } }
        }

    /**
     * Scans every stored id without stopping early; a bean with a null c_id matches nothing, since
     * the list holds only non-null Ints.
     */
    private fun isSelected(item: TunnelBean):Boolean{
        var isSelected = false
        selectorData.forEach {
            if(item.c_id == it){
                isSelected = true
            }
        }
        return isSelected
    }

    /**
     * Removes one matching id from the list and saves the whole list again.
     */
    fun unSelected(cID:Int){
        selectorData.remove(cID)
        setSelectorIds(selectorData)
    }

    /**
     * The id is appended without checking whether it is already present, and the list is saved
     * after each call.
     */
    fun addSelected(cID:Int?){
        selectorData.add(cID?:-1)
        setSelectorIds(selectorData)
    }

    private fun initEmptyUI() {
        val emptyString1 = "当前无自定义映射，"
        val emptyString2 = "新增映射"
        // The clickable span runs from the end of the first string to the end of the whole text,
        // so only the second part acts as a link.
        SpannableString(emptyString1 + emptyString2).apply {
            setSpan(object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false              // set to false to remove underline
                    ds.color = _mActivity.resources.getColor(R.color.color_1966FE)
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) {
                    jumpAdd(null)
                }
            }, emptyString1.length, this.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        }.also {
            requireView().findViewById<TextView>(R.id.empty_tv).append(it)
        }
        // LinkMovementMethod is what makes the ClickableSpan respond to taps.
        requireView().findViewById<TextView>(R.id.empty_tv).movementMethod = LinkMovementMethod.getInstance()
        // Consumes long presses, so they do nothing on this text.
        requireView().findViewById<TextView>(R.id.empty_tv).setOnLongClickListener { true }
    }

    private fun initPop() {
        // Builds the popup only once; its listener receives the index of the tapped item in the
        // array below.
        if (mCommonListPopWindow == null) {
            mCommonListPopWindow = CommonListPopWindow(_mActivity).setData(
                arrayOf(
                    CommonListPopWindow.Item("新建映射", R.mipmap.icon_pop_add),
                    CommonListPopWindow.Item("查看当前网络", R.mipmap.icon_pop_view),
                    CommonListPopWindow.Item("-1", R.mipmap.icon_pop_sync),
                    CommonListPopWindow.Item("关于", R.mipmap.icon_pop_about),
                    CommonListPopWindow.Item("退出", R.mipmap.icon_pop_colse)
                )
            ).setItemListener {
                when (it) {
                    0 -> {
                        jumpAdd(null)
                    }

                    1 -> {
                        Tip2Dialog.builder(_mActivity,true)
                            .setTitle("当前网络")
                            .setContent(TunnelManager.getOwnConnectVo())
                            .show()
                    }

                    // Whether sync is on is checked once for the dialog text and again on confirm,
                    // so the action follows the state at the moment of confirming.
                    2 -> {
                        TipDialog.builder(_mActivity)
                                .setTitle("温馨提示")
                                .setContent(if (NetInitDataManager.isSync()) "当前已开启自动同步,是否关闭" else "当前已关闭自动同步,是否开启")
                                .addConfirmListener {
                                    if (NetInitDataManager.isSync()) {
                                        NetInitDataManager.closeSync()
                                    } else {
                                        NetInitDataManager.openSync()
                                        toast("已开启自动同步数据,每次进入app时,同步云端数据")
                                    }
                                }
                                .show()
                    }

                    3 -> {
                        Tip2Dialog.builder(_mActivity,false)
                            .setTitle("关于")
                            .setContent("当前版本: ${_mActivity.getVersionName()}")
                            .show()
                    }

                    4 -> {
                        // Uses logout(true), so leaving through the menu also stops the tunnels.
                        _mActivity.showExitDialog { logout(true) }
                    }
                }

            }
        }
    }

    internal fun logout(isStopP2P:Boolean) {
        delUserInfo()
        // User info is deleted first, so the login screen starts with no stored user.
        startWithPopTo(LoginFragment(), MainFragment::class.java, true)
        if(isStopP2P){
            // The stop runs on a background thread, so navigation does not wait for the tunnels to
            // shut down.
            thread {
                TunnelManager.stop()
            }
        }
    }

    private fun jumpAdd(item: TunnelBean?) {
        // A null item opens AddFragment for a new mapping; a bean opens it for editing.
        start(
            AddFragment.getInstance(item)
        )
    }
}
