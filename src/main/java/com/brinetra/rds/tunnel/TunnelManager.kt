/*
 * Wraps the pgJniTunnel P2P SDK in one process-wide object. start builds a config from an asset
 * with the user's peer ID and password spliced in, writes it to app storage, registers callBack
 * and starts the SDK, then reports the login result once through loginListener. Each requested
 * tunnel mapping is kept as an Item in connectData: connectAndCheck marks other items on the same
 * client address as displaced, records the item and asks the SDK to connect. SDK events reach
 * callBack, which dispatches by code to handlers that find in-use Items by client address or peer
 * ID, update their code and message, and notify connectStateChangeListener. init must run before
 * start, and stop clears the recorded state.
 */
package com.brinetra.rds.tunnel

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import com.brinetra.rds.base.MyLog
import com.brinetra.rds.data.entity.User
import com.brinetra.rds.data.entity.getUserInfo
import com.peergine.tunnel.android.pgJniTunnel
import java.io.BufferedReader
import java.io.FileWriter
import java.io.InputStreamReader
import java.util.Random
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 隧道的管理
 */
object TunnelManager {

    //隧道未使用
    val CODE_0 = 0
    //正在连接中
    val CODE_1 = 1000
    //被别的应用占用
    val CODE_2 = 1001
    //设备已离线 7
    val P_CODE_7 = 7
    //9 隧道映射删除
    val P_CODE_9 = 9
    // 隧道映射已连接, 10
    val P_CODE_10 = 10
    //隧道映射已断开,11
    val P_CODE_11 = 11
    //隧道映射的端口已经被使用 14
    val P_CODE_14 = 14
    //TCP 会话连接请求失败 18
    val P_CODE_18 = 18
    //连接中...
    val ERR_1 = "连接中..."
    //离线,被其他的应用占用了,自动断开
    val ERR_2 = "被别的应用占用,自动断开"
    //离线,设备已离线
    val P_ERR_7 = "设备已离线"
    //离线,隧道映射删除
    val P_ERR_9 = "隧道映射删除"
    //已连接, 隧道映射已连接
    val P_ERR_10 = "隧道映射已连接"
    //隧道映射已断开
    val P_ERR_11 = "隧道映射已断开"
    //离线, 隧道映射的端口已经被使用
    val P_ERR_14 = "隧道映射的端口已经被使用"
    //离线, TCP 会话连接请求失败
    val P_ERR_18 = "TCP会话连接请求失败"

    private var isStartSuc = false
    /**
     * Set by init and read by getMacAddr, loadConfigParam and saveConfig. If start runs before
     * init, each of these catches the uninitialised-property exception, so saveConfig returns an
     * empty path and start reports "configFilePath为空".
     */
    private lateinit var context: Context
    /**
     * Used as the (DevID) value in the system info passed to Start. It is built once per process
     * from the current milliseconds and a random 0..999, giving a form like AR_<millis>_42.
     */
    private var UN_LOGIN_ACCOUNT = "AR_${System.currentTimeMillis()}_${Random().nextInt(1000)}"
    /**
     * One-shot login callback. start stores the caller's listener here. A code-2 event with
     * errcode, or a failed Start, calls it once and then puts back a no-op, so a later login event
     * never reaches an earlier caller.
     */
    private var loginListener: (isSuc: Boolean, msg: String) -> Unit = { _: Boolean, _: String -> }

    /**
     * Type code of the app's own server link, copied from code-13 events whose peerid is
     * pgTunnelSvr0. It stays -1 until the first such event arrives.
     */
    private var ownConnectState = -1//连接的code
    private var ownConnectType = "4" //连接的类型

    private val currentConnectedAddr = LinkedHashMap<String, ConnectState>()

    //用户自己隧道连接状态的回调
    private var ownConnectChangeListener: () -> Unit = {}
    /**
     * Each listener slot holds one callback. An add replaces the previous callback and a remove
     * resets the slot to a no-op, so there is at most one observer per event kind.
     */
    private var kickListener: () -> Unit = {}
    private var devOnlineListener: (Id: String) -> Unit = {}
    private var connectStateChangeListener: (Item: Item) -> Unit = {}

    /**
     * 初始化
     */
    fun init(applicationContext: Context) {
        this.context = applicationContext
    }

    fun addDevOnlineListener(l: (Id: String) -> Unit) {
        devOnlineListener = l
    }

    fun addKickListener(l: () -> Unit) {
        kickListener = l
    }

    fun removeKickListener() {
        kickListener = {}
    }

    fun addOwnConnectChangeListener(l: () -> Unit) {
        ownConnectChangeListener = l
    }

    fun removeOwnConnectChangeListener() {
        ownConnectChangeListener = {}
    }

    fun addConnectStateChangeListener(l: (Item: Item) -> Unit) {
        connectStateChangeListener = l
    }

    fun removeConnectStateChangeListener() {
        connectStateChangeListener = {}
    }


    //用户自身的连接状
    fun getOwnConnectVo(): String {
        // Formats the own-link ip version and state code through TunnelConnectType. Before any
        // pgTunnelSvr0 event this formats "4" and -1.
        return TunnelConnectType.getIpVer(ownConnectType) + " " + TunnelConnectType.getCodeVo(ownConnectState)
    }

    /**
     * Receives every SDK event as a numeric code plus a JSON string. Codes without a branch are
     * only logged. Each handleN catches its own exceptions, and every handler except code 4
     * changes connectData on the thread that delivers the callback.
     */
    private val callBack = pgJniTunnel.OnCallback { code, sParam ->
        try {
            MyLog.e("***", "call_back ${Thread.currentThread().name}   $code  $sParam")
            when (code) {
                2 -> {
                    //登录状态
                    val obj = JSONObject(sParam)
                    // Only payloads that carry errcode count as a login result. Any other code-2
                    // payload leaves the listener armed for a later event.
                    if (obj.has("errcode")) {
                        val errCode = obj.getInt("errcode")
                        loginListener(TunnelLoginErr.isLoginSuc(errCode), TunnelLoginErr.getLoginErrorMsg(errCode))
                        loginListener = { _: Boolean, _: String -> }
                    }
                }
                4 -> {
                    //遥控端被踢出,关闭连接
                    thread {
                        stop()
                        kickListener()
                    }
                }
                7 -> {
                    //P2P  设备离线
                    handle7(sParam)
                }
                18 -> {
                    handle18(sParam)
                }
                13 -> {
                    handle13(sParam)
                }
                14 -> {
                    handle14(sParam)
                }
                9 -> {
                    handle9(sParam)
                }
                10 -> {
                    handle10(sParam)
                }
                11 -> {
                    handle11(sParam)
                }
            }
        } finally {

        }
    }

    /**
     * The steps must stay in this order. setUnUse first re-marks existing items on the same
     * clientAddr. add then records or reuses the item and notifies. Only after that does
     * ConnectAdd run. The method returns true only when ConnectAdd returns 0.
     */
    @Synchronized
    fun connectAndCheck(id: Int, groupName: String, serverID: String, serverAddr: String, clientAddr: String, tcp: Boolean, encrypted: Boolean): Boolean {
        MyLog.e("***", "connectAndCheck serverID:${serverID} serverAddr:${serverAddr}  clientAddr:${clientAddr}  tcp:${tcp}  encrypted:${encrypted}   ${checkIsConnected(serverID)}")
        this.setUnUse(groupName, serverID, serverAddr, clientAddr, tcp, encrypted)
        val item = this.add(id, groupName, serverID, serverAddr, clientAddr, tcp, encrypted)
        val code = connect(groupName, serverID, serverAddr, clientAddr, tcp, encrypted)
        MyLog.e("***", "connectAndCheck serverID:${serverID} serverAddr:${serverAddr}  clientAddr:${clientAddr}  tcp:${tcp}  encrypted:${encrypted}  连接结果:${code}")
        // On a non-zero SDK result, setConnectFail stores code 9999 and the message "连接失败 <code>"
        // on the matching items. The listener is then notified a second time with the item that
        // add returned.
        if (code != 0) {
            //连接失败
            this.setConnectFail(id, groupName, serverID, serverAddr, clientAddr, tcp, encrypted, code)
            connectStateChangeListener(item)
        }
        return code == 0
    }


    /**
     * 连接
     */
    private fun connect(groupName: String, remoteDevId: String, remoteListenerAddr: String, localClientAddr: String, tcp: Boolean, encrypted: Boolean): Int {

        // The peer ID has the form _DEV_<serverID>@<groupName>, shared with disConnect, getType
        // and the handlers; server 123 in group g1 gives _DEV_123@g1. tcp=false is passed as 1 and
        // tcp=true as 0, while encrypted maps straight to 1 or 0.
        return pgJniTunnel.ConnectAdd("", "_DEV_$remoteDevId@$groupName", if (!tcp) 1 else 0, if (encrypted) 1 else 0, remoteListenerAddr, localClientAddr, pgJniTunnel.OutClientAddr())
    }

    @Synchronized
    fun disConnect(groupName: String, remoteDevId: String, remoteListenerAddr: String, localClientAddr: String, tcp: Boolean, encrypted: Boolean) {
        // Uses the same peer ID and flag encoding as connect. connectData is not changed here; del
        // is the call that removes the matching Item.
        pgJniTunnel.ConnectDelete("", "_DEV_$remoteDevId@$groupName", if (!tcp) 1 else 0, if (!encrypted) 0 else 1, remoteListenerAddr, localClientAddr)
    }

    /**
     * For states 5, 10 or 13 it asks PeerInfoGet about the peer and formats the peer's type and
     * local tunnel address with getConnectVo. A non-zero PeerInfoGet result gives a fixed text
     * instead. Any other state gives a failure text that includes the state number.
     */
    fun getType(remoteDevId: String, groupName: String, state: Int): String {
        var result = ""
        val targerId = "_DEV_$remoteDevId@$groupName"
        if (state == 5 || state == 10 || state == 13) {
            Log.e("***", "getType $state  $targerId")
            val outPeerInfo = pgJniTunnel.OutPeerInfo()
            val iErr = pgJniTunnel.PeerInfoGet(targerId, outPeerInfo)
            Log.e("***", "iErr $iErr sTunnelLocal:${outPeerInfo.sTunnelLocal}   sTunnelRemote:${outPeerInfo.sTunnelRemote}")
            //得到连接类型状态
            result = if (iErr != 0) {
                "连接成功 获取连接状态失败!"
            } else {
                val iType = outPeerInfo.iType
                val sAddr = outPeerInfo.sTunnelLocal
                getConnectVo(iType, sAddr)
            }
        } else {
            result = "P2P连接失败,状态$state"
        }

        Log.e("***", "详情获取状态 $targerId  $result")
        return result
    }


    //创建的
    private val connectData = ArrayList<Item>()

    /**
     * 连接的地址与状态
     */
    data class ConnectState(val addr: String,
                            var isSuc: Boolean,
                            var msg: String)

    /**
     * 创建连接
     */
    data class Item(val id: Int,
                    val groupName: String,
                    val serverID: String,
                    val serverAddr: String,
                    val clientAddr: String,
                    val tcp: Boolean,
                    var encrypted: Boolean,
                    var isUse: Boolean,//是否是正在使用的,相应的回调 不对,修改为不使用
                    var isSuc: Boolean,
                    var code: Int,
                    var err: String)


    /**
     * Linear search over connectData that compares all seven fields. When several items match, the
     * last one wins. It returns null when nothing matches or when the loop throws.
     */
    fun query(id: Int, groupName: String, serverID: String, serverAddr: String, clientAddr: String, tcp: Boolean, encrypted: Boolean): Item? {
        var item: Item? = null
        try {
            for (i in this.connectData) {
                Log.e("***", "===>query $i")
                Log.e("***", "===>id $id")
                Log.e("***", "===>groupName $groupName")
                Log.e("***", "===>serverID $serverID")
                Log.e("***", "===>serverAddr $serverAddr")
                Log.e("***", "===>clientAddr $clientAddr")
                Log.e("***", "===>tcp $tcp")
                Log.e("***", "===>encrypted $encrypted")
                if (i.id == id
                        && i.groupName == groupName
                        && i.serverID == serverID
                        && i.serverAddr == serverAddr
                        && i.clientAddr == clientAddr
                        && i.tcp == tcp
                        && i.encrypted == encrypted) {
                    try {
                        Log.e("***", "===>返回 $i")
                        item = i
                    } catch (e: Exception) {
                        return i
                    }
                }
            }
        } catch (e: Exception) {
        }
        return item
    }

    /**
     * An item equal in all seven fields is reused, so repeated requests don't add duplicates.
     * Otherwise a new item is appended in the connecting state (isUse true, CODE_1, ERR_1). The
     * listener is notified in both cases, so a reused item is reported with the state setUnUse
     * just gave it.
     */
    fun add(id: Int, groupName: String, serverID: String, serverAddr: String, clientAddr: String, tcp: Boolean, encrypted: Boolean): Item {
        var item: Item? = null
        try {
            for (i in this.connectData) {
                if (i.id == id
                        && i.groupName == groupName
                        && i.serverID == serverID
                        && i.serverAddr == serverAddr
                        && i.clientAddr == clientAddr
                        && i.tcp == tcp
                        && i.encrypted == encrypted) {
                    item = i
                }
            }
        } catch (e: Exception) {
        }
        if (item == null) {
            val i = Item(id, groupName, serverID, serverAddr, clientAddr, tcp, encrypted, true, false, CODE_1, ERR_1)
            this.connectData.add(i)
            item = i
        }
        this.connectStateChangeListener(item)
        return item
    }

    /**
     * Removes every matching item through the iterator, so removing during the scan doesn't fail.
     * No listener is notified of the removal.
     */
    fun del(id: Int, groupName: String, serverID: String, serverAddr: String, clientAddr: String, tcp: Boolean, encrypted: Boolean) {
        try {
            val itr = this.connectData.iterator()
            while (itr.hasNext()) {
                val i = itr.next()
                if (i.id == id
                        && i.groupName == groupName
                        && i.serverID == serverID
                        && i.serverAddr == serverAddr
                        && i.clientAddr == clientAddr
                        && i.tcp == tcp
                        && i.encrypted == encrypted) {
                    itr.remove()
                }
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Forgets all items without touching the SDK or notifying listeners. stop does the same and
     * also clears devStates and stops the SDK.
     */
    fun clear() {
        this.connectData.clear()
    }

    /**
     * Returns true when any item has the given clientAddr.
     */
    private fun checkIsConnected(clientAddr: String): Boolean {
        var isConnected = false
        try {
            for (i in this.connectData) {
                if (i.clientAddr == clientAddr) {
                    isConnected = true
                }
            }
        } catch (e: Exception) {
        }
        return isConnected
    }

    //是不是同一个信息
    private fun checkIsSame(groupName: String, serverID: String, serverAddr: String, clientAddr: String, tcp: Boolean, encrypted: Boolean): Boolean {
        // The result reflects only the last item on clientAddr. A full match sets it true, and a
        // later non-matching item on the same address resets it to false.
        var isSame = false
        try {
            for (i in this.connectData) {
                if (i.clientAddr == clientAddr) {
                    if (i.groupName == groupName
                            && i.serverID == serverID
                            && i.serverAddr == serverAddr
                            && i.tcp == tcp
                            && i.encrypted == encrypted) {
                        isSame = true
                        continue
                    }
                    isSame = false
                }
            }
        } catch (e: Exception) {
        }
        return isSame
    }

    /**
     * Only items on the given clientAddr are changed and notified. An exact match is set back to
     * connecting. Every other item on that address loses isUse, and the event handlers skip items
     * with isUse false.
     */
    private fun setUnUse(groupName: String, serverID: String, serverAddr: String, clientAddr: String, tcp: Boolean, encrypted: Boolean) {
        try {
            for (i in this.connectData) {
                if (i.clientAddr == clientAddr) {
                    if (i.groupName == groupName
                            && i.serverID == serverID
                            && i.serverAddr == serverAddr
                            && i.tcp == tcp
                            && i.encrypted == encrypted) {
                        i.isUse = true
                        i.isSuc = false
                        i.code = CODE_1
                        i.err = ERR_1
                    } else {
                        i.isUse = false
                        i.isSuc = false
                        i.code = CODE_2
                        i.err = ERR_2
                    }
                    this.connectStateChangeListener(i)
                }
            }
        } catch (e: Exception) {
        }

    }


    /**
     * Matches on clientAddr plus group, server, serverAddr, tcp and encrypted. The id argument is
     * not compared, and isUse keeps the value setUnUse gave it.
     */
    private fun setConnectFail(id: Int, groupName: String, serverID: String, serverAddr: String, clientAddr: String, tcp: Boolean, encrypted: Boolean, code: Int) {
        try {
            for (i in this.connectData) {
                if (i.clientAddr == clientAddr) {
                    if (i.groupName == groupName
                            && i.serverID == serverID
                            && i.serverAddr == serverAddr
                            && i.tcp == tcp
                            && i.encrypted == encrypted) {
                        i.isSuc = false
                        i.code = 9999
                        i.err = "连接失败 $code"
                    }
                }
            }
        } catch (e: Exception) {
        }
    }


    /**
     * 离线
     */
    private fun handle7(sParam: String) {
        // peerid _DEV_123@g1 splits into serverID 123 and group g1. A peerid without @ makes
        // splitRet[1] throw, and the catch drops the event. Changed items are collected first and
        // notified after the loop, so a listener that edits connectData doesn't disturb the
        // iteration.
        try {
            val obj = JSONObject(sParam)
            if (obj.has("peerid")) {
                val id = obj.getString("peerid")
                val splitRet = id.replace("_DEV_", "").split("@")
                val serverID = splitRet[0]
                val groupName = splitRet[1]
                val tempList = ArrayList<Item>()
                for (i in this.connectData) {
                    if (i.groupName == groupName && i.serverID == serverID) {
                        if (i.isUse) {
                            i.isSuc = false
                            i.code = P_CODE_7;
                            i.err = P_ERR_7;
                            tempList.add(i);
                        }
                    }
                }
                for (i in tempList) {
                    this.connectStateChangeListener(i)
                }
            }
        } catch (e: Exception) {
        }
        //设备离线
    }

    /**
     * 隧道映射删除
     */
    private fun handle9(sParam: String) {
        // Matches by clientaddr, not by peer ID. Only items still in use are changed, so items
        // displaced by setUnUse keep CODE_2.
        try {
            val obj = JSONObject(sParam)
            if (obj.has("clientaddr")) {
                val clientAddr = obj.getString("clientaddr")
                val tempList = ArrayList<Item>()
                for (i in this.connectData) {
                    if (i.clientAddr == clientAddr) {
                        if (i.isUse) {
                            i.isSuc = false
                            i.code = P_CODE_9
                            i.err = P_ERR_9
                            tempList.add(i)
                        }
                    }
                }
                for (i in tempList) {
                    this.connectStateChangeListener(i)
                }
            }
        } catch (e: Exception) {
        }

    }

    /**
     * 隧道映射 已连接
     */
    private fun handle10(sParam: String) {
        // This is the only handler that sets isSuc to true. It does so for every in-use item on
        // the reported client address.
        try {
            val obj = JSONObject(sParam)
            if (obj.has("clientaddr")) {
                val clientAddr = obj.getString("clientaddr")
                val tempList = ArrayList<Item>()
                for (i in this.connectData) {
                    if (i.clientAddr == clientAddr) {
                        if (i.isUse) {
                            i.isSuc = true
                            i.code = P_CODE_10
                            i.err = P_ERR_10
                            tempList.add(i)
                        }
                    }
                }
                for (i in tempList) {
                    this.connectStateChangeListener(i)
                }
            }
        } catch (e: Exception) {
        }

    }

    /**
     * 隧道映射 已断开
     */
    private fun handle11(sParam: String) {
        // Same matching as handle9 and handle10. In-use items on the address are marked as failed
        // with code 11.
        try {
            val obj = JSONObject(sParam)
            if (obj.has("clientaddr")) {
                val clientAddr = obj.getString("clientaddr")
                val tempList = ArrayList<Item>()
                for (i in this.connectData) {
                    if (i.clientAddr == clientAddr) {
                        if (i.isUse) {
                            i.isSuc = false
                            i.code = P_CODE_11
                            i.err = P_ERR_11
                            tempList.add(i)
                        }
                    }
                }
                for (i in tempList) {
                    this.connectStateChangeListener(i)
                }
            }
        } catch (e: Exception) {
        }

    }


    /**
     * Connection description per peer, written by handle13 under both the full peer ID and the
     * bare serverID. stop clears it.
     */
    private val devStates = HashMap<String, String>()
    /**
     * 数据
     */
    private fun handle13(sParam: String) {
        // For pgTunnelSvr0 it updates the own-link type and ip version and fires
        // ownConnectChangeListener. For any other peer it stores the description and re-notifies
        // that peer's in-use items without changing their fields.
        try {
            val obj = JSONObject(sParam)
            if (obj.has("peerid")) {
                val id = obj.getString("peerid")
                // getInt and getString throw JSONException when a key is missing. An event lacking
                // type, ipver or addr is therefore dropped by the catch before either branch runs.
                val type = obj.getInt("type")
                obj.getString("ipver")
                val addr = obj.getString("addr")
                if (id == "pgTunnelSvr0") {
                    if (obj.has("type")) {
                        ownConnectState = obj.getInt("type")
                    }
                    if (obj.has("ipver")) {
                        ownConnectType = obj.getString("ipver")
                    }
                    ownConnectChangeListener()
                    Log.e("***", "===>通知自身的连接变化")
                } else {
                    devStates[id] = getConnectVo(type, addr)
                    val splitRet = id.replace("_DEV_", "").split("@")
                    val serverID = splitRet[0]
                    val groupName = splitRet[1]

                    devStates[serverID] = getConnectVo(type, addr)
                    val tempList = ArrayList<Item>()
                    for (i in this.connectData) {
                        Log.e("***", "===>通知 $i")
                        Log.e("***", "===>group $groupName")
                        Log.e("***", "===>serverID $serverID")
                        if (i.groupName == groupName && i.serverID == serverID) {
                            if (i.isUse) {
                                tempList.add(i)
                            }
                        }
                    }
                    for (i in tempList) {
                        this.connectStateChangeListener(i)
                    }
                }
            }
        } catch (e: Exception) {

        }

    }

    /**
     * 已经被使用
     */
    private fun handle14(sParam: String) {
        // Same pattern as handle9. In-use items on the reported client address get code 14 and its
        // fixed message.
        try {
            val obj = JSONObject(sParam)
            if (obj.has("clientaddr")) {
                val clientAddr = obj.getString("clientaddr")
                val tempList = ArrayList<Item>()
                for (i in this.connectData) {
                    if (i.clientAddr == clientAddr) {
                        if (i.isUse) {
                            i.isSuc = false
                            i.code = P_CODE_14
                            i.err = P_ERR_14
                            tempList.add(i)
                        }
                    }
                }
                for (i in tempList) {
                    this.connectStateChangeListener(i)
                }
            }
        } catch (e: Exception) {
        }

    }

    /**
     * 连接错误
     */
    private fun handle18(sParam: String) {
        // The SDK errcode is appended to the message; errcode 5 gives "TCP会话连接请求失败 5". A payload
        // without errcode throws at getInt and is dropped, so no item changes.
        try {
            val obj = JSONObject(sParam)
            if (obj.has("clientaddr")) {
                val clientAddr = obj.getString("clientaddr")
                val errCode = obj.getInt("errcode")
                val tempList = ArrayList<Item>()
                for (i in this.connectData) {
                    if (i.clientAddr == clientAddr) {
                        if (i.isUse) {
                            i.isSuc = false
                            i.code = P_CODE_18
                            i.err = "$P_ERR_18 $errCode"
                            tempList.add(i)
                        }
                    }
                }
                for (i in tempList) {
                    this.connectStateChangeListener(i)
                }
            }
        } catch (e: Exception) {
        }

    }


    private fun getConnectVo(type: Int, addr: String): String {
        val sb = StringBuilder()
        if (isIPV4(addr)) {
            sb.append("IPV4")
        } else {
            sb.append("IPV6")
        }
        when (type) {
            128 -> sb.append("内网穿透")
            129 -> sb.append("局域网直连")
            130 -> sb.append("节点转发")
            131 -> sb.append("服务器转发")
            else -> sb.append(" $type")
        }
        return sb.toString()
    }

    private fun isIPV4(ip: String): Boolean {
        if (ip.contains(".") && ip.contains(":")) {
            return true
        }
        return false
    }

    /**
     * Runs in order: load the asset config, splice in the credentials, write the file, register
     * callBack, then call Start. An empty path fails at once through listener. On success the
     * listener is answered later by a code-2 event.
     */
    @Synchronized
    fun start(user: User?, listener: (isSuc: Boolean, msg: String) -> Unit) {
        Log.e("***", "开始start P2P SDK user:$user")
        // 获取配置
        // 注意配置文件中请将设备ID和连接的密码留空,动态进行赋值
        val configParam = loadConfigParam()
        Log.e("***", "configParam:$configParam")
        val replacedData = getReplacedData(configParam ?: "", user)
        val configFilePath = saveConfig(replacedData ?: "")
        Log.e("***", " path:$configFilePath")
        if (configFilePath.isEmpty()) {
            isStartSuc = false
            MyLog.e("***", "开启P2P sdk 异常 configFilePath == empty")
            listener(false, "登录失败: configFilePath为空")
            return
        } else {
            // 设备的系统信息
            val devSystemInfo = "(DevID){" + UN_LOGIN_ACCOUNT + "}" +
                    "(MacAddr){" + getMacAddr() + "}" +
                    "(CpuMHz){0}" +
                    "(MemSize){0}" +
                    "(BrwVer){}" +
                    "(OSVer){}" +
                    "(OSSpk){}" +
                    "(OSType){Android}"
            Log.e("***", "devSystemInfo:$devSystemInfo")
            // The listener is stored before CallbackSet and Start, so a login event raised after
            // Start finds it.
            this.loginListener = listener
            // 设置回调
            pgJniTunnel.CallbackSet(callBack)
            // 开启 P2P SDK
            val errCode = pgJniTunnel.Start(configFilePath, devSystemInfo)
            MyLog.e("***", "开启P2P sdk 结果:$errCode")
            if (errCode != 0) {
                Log.e("***", "pgJniTunnel.Start: errCode=$errCode")
                this.loginListener(false, "Start 失败: code=$errCode")
                // stop also clears connectData and devStates, so a failed start drops every
                // recorded item before the listener is disarmed.
                this.stop()
                this.loginListener = { _: Boolean, _: String -> }
            }
        }
    }

    /**
     * Clears items and peer descriptions without notifying connectStateChangeListener, then stops
     * the SDK. All listener slots, loginListener included, keep their current values.
     */
    @Synchronized
    fun stop() {
        MyLog.e("***", "停止P2P sdk ")
        connectData.clear()
        devStates.clear()
        pgJniTunnel.Stop()
    }

    /**
     * 获取设备的Mac信息
     */
    private fun getMacAddr(): String {
        // Returns the Wi-Fi MAC without colons in upper case, so aa:bb:cc:dd:ee:ff becomes
        // AABBCCDDEEFF. A null service, null info, null macAddress or an uninitialised context
        // yields an empty string.
        var macAddr = ""
        try {
            val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            if (wm != null) {
                val info = wm.connectionInfo
                if (info != null) {
                    macAddr = info.macAddress.replace(":", "").toUpperCase()
                }
            }
        } catch (e: Exception) {
        }
        return macAddr
    }


    /**
     * 加载配置文件
     */
    private fun loadConfigParam(): String {
        // Joins the asset's lines with no separator between them. Any error while opening or
        // reading leaves the result empty.
        var result = ""
        try {
            val inputStream = context.assets.open("demoTunnel.cfg")
            val buf = BufferedReader(InputStreamReader(inputStream))
            var str = ""
            var line: String?
            while (null != buf.readLine().also { line = it }) {
                str += line
            }
            inputStream.close()
            result = str
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result;
    }

    /**
     * 保存配置文件
     */
    private fun saveConfig(sCfgParam: String): String {
        // Overwrites filesDir/demoTunnel.cfg and returns its absolute path. A write failure
        // returns an empty string, and start treats that as a failed start.
        var result = ""
        try {
            val path = context.filesDir.absolutePath + "/demoTunnel.cfg"
            val write = FileWriter(path)
            write.write(sCfgParam)
            write.close()
            result = path
        } catch (e: Exception) {
            result = ""
            e.printStackTrace()
        }
        return result
    }

    /**
     * 获取替换后的数据
     */
    private fun getReplacedData(data: String, userInfo: User?): String {
        // Replaces the text from (User) up to, but not including, (Comment). With clientID 7,
        // group g1 and password pw, "(User){x}(Pass){y}(Comment){c}" becomes
        // "(User){_DEV_7@g1}(Pass){pw}(Comment){c}". getUserInfo is used when no user is passed.
        // With no user, or a missing marker (replaceRange throws on -1), the data is returned
        // unchanged.
        var result = data
        try {
            val user = userInfo ?: getUserInfo()
            if (user != null) {
                val userIndex = result.indexOf("(User)")
                val commentIndex = result.indexOf("(Comment)")
                //登录名字不用固定,应该是被控端的设置的ID号码
                val replaceUser = "(User){_DEV_${user.clientID}@${user.groupName}}"
                val replacePwd = "(Pass){${user.pwd}}"
                val newStr = "$replaceUser$replacePwd"
                result = result.replaceRange(userIndex, commentIndex, newStr)
            }
        } catch (e: Exception) {
        }
        return result
    }
}
