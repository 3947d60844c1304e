package com.brinetra.rds.tunnel

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.util.Log
import com.brinetra.rds.base.MyLog
import com.brinetra.rds.data.entity.User
import com.brinetra.rds.data.entity.getUserInfo
import com.peergine.tunnel.android.pgJniTunnel
import com.peergine.tunnel.android.pgJniTunnel.OutConnectInfo
import com.peergine.tunnel.android.pgJniTunnel.OutPeerInfo
import java.io.BufferedReader
import java.io.FileWriter
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale
import java.util.Random
import org.json.JSONObject

object Tunnel {
    /**
     * Application context set by init; every asset, file and Wi-Fi access below goes through it.
     */
    private var context: Context? = null
    /**
     * True only after pgJniTunnel.Start returned 0; stop, a failed start and callback code 0 clear
     * it, and checkIsStart reads it to decide whether to start again.
     */
    private var isStartSuc: Boolean = false

    /**
     * Device id sent as DevID at start, built once per process as AR_<current millis>_<random
     * 0..999>.
     */
    private var UN_LOGIN_ACCOUNT: String = "AR_" + System.currentTimeMillis() + "_" + Random().nextInt(1000)

    private var START_PORT: Int = 15001

    /**
     * Same counter for remote desk addresses, starting at 15501 so the two pools begin apart.
     */
    private var START_PORT_REMOTE: Int = 15501

    /**
     * Barcode to (peer id, local address without scheme) for the main tunnel; nothing removes
     * entries, so a barcode keeps its local port for the life of the process.
     */
    private val urls: HashMap<String, Pair<String,String>> = HashMap()
    /**
     * Last callback code per key, written by the callback and read by isAllowRequest and getType.
     */
    private val states: HashMap<String, Int> = HashMap()

    /**
     * Barcodes whose mapping getUrl added and that disConnect, start, stop or callback code 0 have
     * not cleared since.
     */
    private val currentConnectedDev: MutableList<String> = ArrayList()

    /**
     * Listeners told the key of each state change from the callback.
     */
    private val registers: ArrayList<((String) -> Unit)> = ArrayList()

    /**
     * Set to UN_LOGIN_ACCOUNT after a successful start and reset by stop; only used in log lines.
     */
    private var currentStartAccount: String = ""


    fun init(applicationContext: Context) {
        this.context = applicationContext

    }

    /**
     * Adds or removes a listener; removal matches by equality, so the caller must pass the same
     * function object it registered.
     */
    fun register(listener: ((String) -> Unit), register: Boolean) {
        if (register) {
            register(listener)
        } else {
            unRegister(listener)
        }
    }

    private fun register(listener: ((String) -> Unit)) {
        registers.add(listener)
    }

    private fun unRegister(listener: ((String) -> Unit)) {
        registers.remove(listener)
    }

    /**
     * Runs on whatever thread the SDK uses for callbacks, so listeners must hand UI work to the
     * main thread themselves.
     */
    private fun notifyUpdate(barcode: String) {
        for (register in registers) {
            register.invoke(barcode)
        }
    }

    /**
     * Receives SDK events as a code plus an optional JSON string and routes the code into the
     * state map that owns the address or peer.
     */
    private val callBack = pgJniTunnel.OnCallback { code, sParam ->
        try {
            MyLog.e("***", "call_back ${Thread.currentThread().name}   $code  $sParam")
            // Code 0 is the SDK exit event per getEvent, so the started flag and the connected
            // list are reset and the next getUrl starts again.
            if (code == 0) {
                this.isStartSuc = false
                this.currentConnectedDev.clear()
                return@OnCallback
            }
            // Events without parameters carry no key to store the code under.
            if (sParam.isNullOrEmpty()) {
                return@OnCallback
            }

            val obj = JSONObject(sParam)
            // The peerid value itself becomes the key in states, and listeners get that value.
            if (obj.has("peerid")) {
                val barCode = obj.getString("peerid")
                states.put(barCode, code)
                notifyUpdate(barCode)
            } else if (obj.has("clientaddr")) {
                val url = obj.getString("clientaddr")
                val remoteBarCode = isRemoteDeskUrl(url)
                Log.e("***", "===>remoteBarCode:$remoteBarCode $url")
                if (remoteBarCode != null) {
                    // Gets or creates the per-port map for that barcode, then stores the code
                    // under the port.
                    val stateMap = remoteDeskStates[remoteBarCode.first] ?: hashMapOf()
                    stateMap[remoteBarCode.second] = code
                    remoteDeskStates[remoteBarCode.first] = stateMap
                    Log.e("***", "===>remoteDeskStates:$remoteDeskStates $url")
                } else {
                    // Reverse lookup on urls; an unknown address gives "", so its code is stored
                    // and announced under the empty key.
                    val barCode = getBarCodeByUrl(url)
                    states.put(barCode, code)
                    notifyUpdate(barCode)
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Linear scan for the barcode whose local address equals url; returns "" when none matches.
     */
    private fun getBarCodeByUrl(url: String): String {
        for (entry in urls) {
            if (entry.value.second == url) {
                return entry.key
            }
        }
        return ""
    }

    /**
     * True only for codes 5, 10 and 13, which getEvent labels as channel connected, mapping
     * connected and channel info; no code yet gives -1 and false.
     */
    fun isAllowRequest(barcode: String): Boolean {
        val state = states[barcode] ?: -1
        return state == 5
                || state == 10
                || state == 13
    }

    /**
     * Returns a readable connection description: a failure text with the raw code when
     * isAllowRequest would be false, otherwise the transport type queried from the SDK for the
     * stored peer id.
     */
    fun getType(barcode: String): String {
        val state = states[barcode] ?: -1
        val str: String
        if (state != 5
            && state != 10
            && state != 13) {
            str = "P2P连接失败,状态" + state
        } else {
            // A state without a stored peer id cannot be queried, so a fixed failure text is
            // returned early.
            val ctkjP2pId = getExistCtkjP2pId(barcode)
            if (ctkjP2pId.isNullOrEmpty()) {
                return "连接成功 获取连接状态失败!!"
            }

            Log.e("***", "urls ${urls}")

            Log.e("***", "getType $state  $barcode  $ctkjP2pId")
                val outPeerInfo: OutPeerInfo = OutPeerInfo()
                // PeerInfoGet fills outPeerInfo; any nonzero result means the fields are not read.
                val iErr =
                    pgJniTunnel.PeerInfoGet(ctkjP2pId, outPeerInfo)
            MyLog.e("***", "iErr $iErr sTunnelLocal:" + outPeerInfo.sTunnelLocal + "   sTunnelRemote:" + outPeerInfo.sTunnelRemote)
                if (iErr != 0) {
                    str = "连接成功 获取连接状态失败!"
                } else {
                    str = getConnectionType(outPeerInfo)
                    Log.e("***", "str $str")

                }

        }
        MyLog.e("***", "详情获取状态 $barcode  $str")
        return str
    }

    private fun getExistCtkjP2pId(barcode: String): String? {
        return urls.get(barcode)?.first
    }

    /**
     * Picks a label from iType, and for 128 to 131 also from whether sTunnelLocal passes isIPV4;
     * any other iType, e.g. 0, gets the unknown label.
     */
    private fun getConnectionType(resPeerInfo: OutPeerInfo): String {
        when (resPeerInfo.iType) {
            65535 -> {
                return "离线状态"
            }

            128 -> {
                val s = resPeerInfo.sTunnelLocal
                return if (isIPV4(s)) {
                    "IPV4内网穿透"
                } else {
                    "IPV6公网直连"
                }
            }

            129 -> {
                val s = resPeerInfo.sTunnelLocal
                return if (isIPV4(s)) {
                    "IPV4局域网直连"
                } else {
                    "IPV6局域网直连"
                }
            }

            131 -> {
                val s = resPeerInfo.sTunnelLocal
                return (if (isIPV4(s)) {
                    "IPV4"
                } else {
                    "IPV6"
                }) + "服务器转发"
            }

            130 -> {
                val s = resPeerInfo.sTunnelLocal
                return (if (isIPV4(s)) {
                    "IPV4"
                } else {
                    "IPV6"
                }) + "节点转发"
            }
        }
        return "未知状态"
    }

    private fun isIPV4(s: String): Boolean {
        return s.contains(".") && s.contains(":")
    }

    private fun getUrlByBarcode(barcode: String, ctkjP2pId: String): String {
        // An existing entry keeps its address, and the peer id stored with it becomes the one this
        // call connects to, so the next call for the same peer reuses the mapping.
        if (urls.containsKey(barcode)) {
            val url = urls[barcode]?.second ?: ""
            urls[barcode] = Pair(ctkjP2pId, url)
            return url
        } else {
            // A barcode seen for the first time gets a fresh local address from the main port
            // pool.
            val ret = productUrl()
            urls[barcode] = Pair(ctkjP2pId, ret)
            MyLog.e("***", "getUrlByBarcode $urls barcode:$barcode  ctkjP2pId:$ctkjP2pId")
            return ret
        }
    }

    private fun productUrl(start: Int = START_PORT): String {
        val ret = "127.0.0.1:" + start
        var contains = false
        // The pool is chosen by comparing start with START_PORT: equal means the urls pool,
        // anything else the remote desk pool.
        if (start == START_PORT) {
            for (item in urls.entries) {
                if (item.value.second == ret) {
                    contains = true
                    break
                }
            }
        } else {
            for (item in remoteDeskUrls.values) {
                for (port in item.ports.entries) {
                    if (port.value == ret) {
                        contains = true
                        break
                    }
                }
            }
        }

        // A taken address makes the search retry with the next port.
        if (contains) {
            return productUrl(start + 1 )
        }
        if (start != START_PORT) {
            START_PORT_REMOTE = start + 1
        } else {
            START_PORT = start + 1
        }
        return ret
    }

    private fun checkIsConnected(barcode: String): Boolean {
        return currentConnectedDev.contains(barcode)
    }

    /**
     * Asks the SDK rather than currentConnectedDev; true only when a peer id is stored for the
     * barcode and PeerInfoGet returns 0.
     */
    fun isConnected(barcode: String): Boolean {
        getExistCtkjP2pId(barcode)?.let {
            if (it.isNotEmpty()) {
                val resPeerInfo = OutPeerInfo()
                val errCode: Int = pgJniTunnel.PeerInfoGet(it, resPeerInfo)
                //0表示P2P连接正常 ， 其他表示连接异常
                return errCode == 0
            }
        }
        return false
    }

    /**
     * Returns the live list, so the caller sees later additions and clears.
     */
    fun getConnectDev(): List<String> {
        return currentConnectedDev
    }


    /**
     * Synchronized with start, stop and disConnect so the connected list and urls change under one
     * lock; returns an http URL to the local end of the tunnel, or null when ConnectAdd fails.
     */
    @Synchronized
    fun getUrl(barcode: String, imId: String?, ctkjP2pId: String): String? {
        MyLog.e("***", "getUrl $barcode imId:$imId  ctkjP2pId:$ctkjP2pId")
        checkIsStart(imId)

        MyLog.e("***", "getUrl 判断是否连接过 ${currentConnectedDev} ${checkIsConnected(barcode)}")
        // A barcode already mapped to the same peer id is answered from urls without touching the
        // SDK.
        if (checkIsConnected(barcode)) {
            val oldP2pId = urls.get(barcode)
            if (ctkjP2pId == oldP2pId?.first) {
                val url = urls.get(barcode)?.second ?: ""
                MyLog.e("***", "已经连接过了 ${barcode} 对应的url:${url}  ctkjP2pId:$ctkjP2pId")
                return "http://" + url
            } else {
                MyLog.e("***", "getUrl 发现判断是已经连接,但是新老P2pId不一样所以得重新连   新:$ctkjP2pId   老的:${urls.get(barcode)?.first}")
                // A changed peer id tears down the old mapping first; the urls entry stays, so the
                // same local address is reused for the new peer.
                disConnect(barcode)
            }
        }
        val url = getUrlByBarcode(barcode, ctkjP2pId)
        // The remote listener port depends on the barcode prefix, see getRemoteListenerPort.
        val result = connect(ctkjP2pId, "127.0.0.1:" + getRemoteListenerPort(barcode), url)
        MyLog.e(
            "***",
            "开始连接 $barcode 对应的url:$url   ctkjP2pId:$ctkjP2pId   Port:${getRemoteListenerPort(barcode)}  连接结果 $result"
        )
        // Only a successful ConnectAdd marks the barcode connected, which keeps it at most once in
        // the list, since the connected path either returns or removes it first.
        if (result) {
            this.currentConnectedDev.add(barcode)
            return "http://" + url
        }
        return null
    }

    /**
     * Prefix match ignores case, so "YAN01" and "yaj02" give 18316, "Yln03" gives 18317 and
     * anything else 18315.
     */
    fun getRemoteListenerPort(barcode: String): String {
        return if (barcode.startsWith("yan", true) || barcode.startsWith("yaj", true)) {
            "18316"
        } else if (barcode.startsWith("yln", true)) {
            "18317"
        } else {
            "18315"
        }
    }

    /**
     * Removes the SDK mapping for a barcode that getUrl marked connected and unmarks it; other
     * barcodes are ignored.
     */
    @Synchronized
    fun disConnect(barcode: String) {
        if (!checkIsConnected(barcode)) {
            MyLog.e("***", "开始断开 ${barcode} 发现已经断开了,直接忽略不做操作")
            return
        }
        // With no stored address "" is passed to ConnectLocalDelete; the urls entry is kept for
        // reuse.
        val url = if (urls.containsKey(barcode)) {
            urls[barcode]?.second ?: ""
        } else {
            ""
        }
        val res = pgJniTunnel.ConnectLocalDelete("", url)
        this.currentConnectedDev.remove(barcode)
        MyLog.e("***", "开始断开 ${barcode} 对应的url:${url}  断开结果:${res}")
    }

    /**
     * imId is only logged by callers; when not started, start runs with no user, so
     * getReplacedData falls back to getUserInfo.
     */
    private fun checkIsStart(imId: String?) {
        if (isStartSuc) {
            Log.e("***", "当前已start ${currentStartAccount}")
        } else {
            Log.e("***", "当前未start ${currentStartAccount}")
            start(null)
        }
    }

    /**
     * Order matters: the config must be written to a file before Start reads its path, and
     * CallbackSet comes before Start so early events are not missed.
     */
    @Synchronized
    fun start(user: User?): Boolean {
        Log.e("***", "开始start P2P SDK user:$user")
        val configParam = loadConfigParam()
        Log.e("***", "configParam:$configParam")
        val replacedData = getReplacedData(configParam, user)
        // The log copy replaces everything inside (Pass){...} with *** so the password is not
        // written to the log.
        Log.e("***", "替换后的:" + replacedData.replace(Regex("\\(Pass\\)\\{[^}]*\\}"), "(Pass){***}"))
        val configFilePath: String = saveConfig(replacedData)

        Log.e("***", " path:$configFilePath")

        if (configFilePath.isEmpty()) {
            this.isStartSuc = false
            this.currentConnectedDev.clear()

            MyLog.e("***", "开启P2P sdk 异常 configFilePath == empty")

        }
        // 设备系统信息
        val devSystemInfo =
            "(DevID){" + UN_LOGIN_ACCOUNT + "}(MacAddr){" + getMacAddr() + "}(CpuMHz){0}(MemSize){0}(BrwVer){}(OSVer){}(OSSpk){}(OSType){" + "Android" + "}"
        Log.e("***", "devSystemInfo:$devSystemInfo")
        pgJniTunnel.CallbackSet(callBack)
        val iError = pgJniTunnel.Start(configFilePath, devSystemInfo)
        this.isStartSuc = iError == 0
        // The connected list is cleared on every start, since mappings from a previous SDK run are
        // not carried over.
        this.currentConnectedDev.clear()
        MyLog.e("***", "开启P2P sdk 结果:$iError")
        if (iError != 0) {
            Log.e("***", "pgJniTunnel.Start: errCode=$iError")
        } else {
            currentStartAccount = UN_LOGIN_ACCOUNT
        }
        return this.isStartSuc
    }

    /**
     * Does nothing unless started; flags are cleared before pgJniTunnel.Stop.
     */
    @Synchronized
    fun stop() {
        if (!isStartSuc) {
            MyLog.e("***", "停止P2P sdk 发现已停止,忽略")
            return
        }
        MyLog.e("***", "停止P2P sdk ")
        isStartSuc = false
        currentStartAccount = ""
        pgJniTunnel.Stop()
        this.currentConnectedDev.clear()
    }

    /**
     * Adds one mapping from localClientAddr on this device to remoteListenerAddr on the peer; true
     * only when ConnectAdd returns 0.
     */
    private fun connect(remoteId : String,
                        remoteListenerAddr : String,
                        localClientAddr : String
    ): Boolean {
        var iError = pgJniTunnel.ConnectAdd(
            "",         //保留
            remoteId,  //关键：这里填本次要连接的远程设备ID
            0,              //保留
            0,              //保留
            remoteListenerAddr,  //关键：这里填远程设备要暴露给本地的（Listener）服务
            localClientAddr,     //关键：这里填本地要访问上面Listener服务所映射的本地（Client）地址
            pgJniTunnel.OutClientAddr() //保留
        )
        if (iError != 0) {
            Log.e("***", "ConnectAdd, iError=$iError")
            return false
        }
        Log.e("***", "Connect success")
        return true
    }

    /**
     * Reads the bundled config asset as text; returns "" on any failure, including a missing
     * context.
     */
    private fun loadConfigParam(): String {
        try {
            val inputStream: InputStream = context!!.assets.open("demoTunnel.cfg")
            val inputStreamReader = InputStreamReader(inputStream)
            val bufferedReader = BufferedReader(inputStreamReader)
            var content = ""
            while (true) {
                val receiveString = bufferedReader.readLine() ?: break
                // readLine strips line breaks, so the lines are joined end to end with nothing
                // between them.
                content += receiveString
            }
            inputStream.close()
            return content
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            return ""
        }
    }

    /**
     * Overwrites the config file in the app's files directory and returns its path, or "" when
     * writing fails.
     */
    private fun saveConfig(sCfgParam: String): String {
        try {
            val configPath: String = getConfigPath()
            val writer = FileWriter(configPath)
            writer.write(sCfgParam)
            writer.close()
            return configPath
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            return ""
        }
    }

    private fun getConfigPath(): String {
        return context!!.filesDir.absolutePath + "/" + "demoTunnel.cfg"
    }

    /**
     * Returns the Wi-Fi MAC without colons in upper case, e.g. "aa:bb:cc:dd:ee:ff" becomes
     * "AABBCCDDEEFF"; a missing service, missing info or any exception gives "".
     */
    private fun getMacAddr(): String {
        try {
            val wifiMgr = context!!.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            if (wifiMgr != null) {
                val wifiInfo: WifiInfo? = wifiMgr.connectionInfo
                if (wifiInfo != null) {
                    return wifiInfo.macAddress.replace(":", "").uppercase(Locale.getDefault())
                }
                return ""
            }
            return ""
        } catch (e: java.lang.Exception) {
            return ""
        }
    }


    /**
     * Barcode to the peer id and per-port local addresses of remote desk mappings.
     */
    private val remoteDeskUrls = HashMap<String, RemoteDeskUrlItem>()
    /**
     * Barcode to remote port to last callback code for that port's mapping.
     */
    private val remoteDeskStates: HashMap<String, HashMap<Int, Int>> = HashMap()

    /**
     * copy on this data class copies the ports reference, so a copy shares the same HashMap.
     */
    private data class RemoteDeskUrlItem(val ctkjP2pId: String, val ports: HashMap<Int, String>)

    /**
     * Replaces the whole item and stores the caller's map itself, so later port additions write
     * into that map.
     */
    fun setCacheRemoteUrl(barcode: String, ctkjP2pId: String, ports: HashMap<Int, String>) {
        remoteDeskUrls[barcode] = RemoteDeskUrlItem(ctkjP2pId, ports)
    }

    /**
     * Returns the local address, without scheme, mapped to the given remote port, or null when
     * ConnectAdd fails; port is both the map key and the remote listener port.
     */
    fun getRemoteDeskUrl(barcode: String, port: Int, imId: String?, ctkjP2pId: String): String? {
        MyLog.e("***", "getRemoteDeskUrl $barcode imId:$imId  port:${port} ctkjP2pId:$ctkjP2pId")
        checkIsStart(imId)

        var url = ""
        val isRemoteDeskIsConnected = checkRemoteDeskIsConnected(barcode, port)
        MyLog.e("***", "getRemoteDeskUrl 判断是否连接过 ${remoteDeskUrls} ${isRemoteDeskIsConnected}")
        if (isRemoteDeskIsConnected) {
            val oldP2pId = remoteDeskUrls[barcode]
            // A cached port with the same peer id reuses its local address.
            if (ctkjP2pId == oldP2pId?.ctkjP2pId) {
                url = remoteDeskUrls[barcode]?.ports?.get(port) ?: ""
                MyLog.e("***", "getRemoteDeskUrl 已经连接过了 ${barcode} 对应的url:${url}  ctkjP2pId:$ctkjP2pId")
            } else {
                MyLog.e("***", "getRemoteDeskUrl 发现判断是已经连接,但是新老P2pId不一样 清理下并断开   新:$ctkjP2pId   老的:${remoteDeskUrls[barcode]}  老的url:${remoteDeskUrls[barcode]}")
                val info: OutConnectInfo = OutConnectInfo()
                remoteDeskUrls[barcode]?.ports?.forEach {
                    // With a new peer id, each known mapping whose ConnectLocalQuery result is not
                    // -18 is deleted, then the whole item is dropped so fresh addresses are
                    // allocated.
                    if (pgJniTunnel.ConnectLocalQuery(it.value, info) != -18) {
                        var res = pgJniTunnel.ConnectLocalDelete("", it.value)
                        MyLog.e("***", "getRemoteDeskUrl 发现有 去断开远程 barcode:$barcode ctkjP2pId:$ctkjP2pId 对应的url:${it.value}  结果 ${res}")
                    }
                }
                remoteDeskUrls.remove(barcode)

            }
        }

        if (url.isEmpty()) {
            url = getRemoteDeskUrlByBarcode(barcode, ctkjP2pId, port)

        }
        // Any existing mapping on the chosen address, including a reused one, is deleted before
        // adding again, and the port's stored state is dropped, so isRemoteDeskAllowRequest stays
        // false until the callback reports again.
        if (pgJniTunnel.ConnectLocalQuery(url, OutConnectInfo()) != -18) {
            var res = pgJniTunnel.ConnectLocalDelete("", url)
            MyLog.e("***", "getRemoteDeskUrl 二级发现有 去断开远程 barcode:$barcode ctkjP2pId:$ctkjP2pId 对应的url:${url}  结果 ${res}")
        }
        //证明需要去连接了,此时需要去除对应的状态
        remoteDeskStates[barcode]?.remove(port)

        val connect = connect(ctkjP2pId, "127.0.0.1:" + port, url)
        MyLog.e("***", "getRemoteDeskUrl $barcode 对应的url:$url   ctkjP2pId:$ctkjP2pId  连接结果 $connect")
        if (connect) {
            return url
        }
        return null
    }

    private fun checkRemoteDeskIsConnected(barcode: String, port: Int): Boolean {
        return remoteDeskUrls[barcode]?.ports?.containsKey(port) ?: false
    }

    /**
     * Returns the cached address for barcode and port, or allocates one from the remote pool and
     * records it with the given peer id.
     */
    private fun getRemoteDeskUrlByBarcode(barcode: String, ctkjP2pId: String, port: Int): String {
        var ret = remoteDeskUrls[barcode]?.ports?.get(port) ?: ""
        if (ret.isNotEmpty()) {
            return ret
        }
        ret = productUrl(START_PORT_REMOTE)

        // For an existing item the new port is added to its map, and its stored peer id becomes
        // the one this call connects to.
        val remoteDeskItem = remoteDeskUrls[barcode]?.copy(ctkjP2pId = ctkjP2pId) ?: RemoteDeskUrlItem(ctkjP2pId, hashMapOf(port to ret))
        // Needed for the existing-item path; for a new item the map already holds the same entry.
        remoteDeskItem.ports[port] = ret

        remoteDeskUrls[barcode] = remoteDeskItem
        MyLog.e("***", "getRemoteDeskUrlByBarcode $remoteDeskUrls barcode:$barcode  ctkjP2pId:$ctkjP2pId")
        return ret
    }

    /**
     * Deletes the SDK mapping but keeps the cached address, so the next getRemoteDeskUrl for that
     * port reuses it; exceptions are printed and ignored.
     */
    fun stopRemoteDesk(barcode: String, port: Int) {
        try {
            val url = if (remoteDeskUrls.containsKey(barcode)) {
                remoteDeskUrls[barcode]?.ports?.get(port)
            } else {
                ""
            }
            if (url.isNullOrEmpty()) return

            val res = pgJniTunnel.ConnectLocalDelete("", url)
            MyLog.e("***", "stopRemoteDesk 开始断开 ${barcode} 对应的url:${url}  断开结果:${res}")
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Reverse lookup from a local address to (barcode, remote port), or null when no remote desk
     * mapping uses it.
     */
    private fun isRemoteDeskUrl(url: String): Pair<String, Int>? {
        for (entry in remoteDeskUrls.entries) {
            for (portEntry in entry.value.ports.entries) {
                if (portEntry.value == url) return Pair(entry.key, portEntry.key)
            }
        }
        return null
    }

    /**
     * Same rule as isAllowRequest, per port: true only for codes 5, 10 and 13, false when no code
     * is stored.
     */
    fun isRemoteDeskAllowRequest(barcode: String, port: Int): Boolean {
        val state = remoteDeskStates[barcode]?.get(port)
        Log.e("***", "isRemoteDeskAllowRequest $barcode $port $state $remoteDeskStates")
        return if (state == 5
            || state == 10
            || state == 13
        ) true
        else false
    }

    /**
     * Returns the live map, so changes made through it alter the cache.
     */
    fun getRemoteDeskPortsByBarcode(barcode: String): HashMap<Int, String>? {
        return remoteDeskUrls[barcode]?.ports
    }

    fun getRemoteDeskConnectSate(barcode: String, port: Int): Int? {
        return remoteDeskStates[barcode]?.get(port)
    }

    // 用当前用户的账号和密码替换配置中 (User) 到 (Comment) 之间的内容
    private fun getReplacedData(data: String, userInfo: User?): String {
        // Builds "(User){_DEV_<clientID>@<groupName>}(Pass){<pwd>}" and puts it in place of the
        // text from (User) up to, but not including, (Comment), e.g.
        // "(User){a}(Pass){b}(Comment){c}" keeps "(Comment){c}" at the end.
        var result = data
        try {
            val user = userInfo ?: getUserInfo()
            if (user != null) {
                val userStart = result.indexOf("(User)")
                val commentStart = result.indexOf("(Comment)")
                val userStr = StringBuilder()
                userStr.append("(User){_DEV_" + user.clientID + "@" + user.groupName + "}")
                userStr.append("(Pass){" + user.pwd + "}")
                // When a marker is missing or (Comment) comes first the range is invalid, the
                // exception is swallowed and the text is returned unchanged; with no user it is
                // also unchanged.
                result = result.replaceRange(userStart, commentStart, userStr.toString())
            }
        } catch (e: Exception) {
        }
        return result
    }

    fun setServerRelayData(data: String) {
    }

    private fun registerReceiver(context: Context) {
    }

    /**
     * Turns a callback code into a readable label; 14 and any code outside 0..20 get the unknown
     * label.
     */
    fun getEvent(event: Int): String {
        return when (event) {
            0 -> "Tunnel SDK 退出"
            1 -> "系统错误"
            2 -> "登录（尝试登录）的结果"
            3 -> "注销登录"
            4 -> "用户名（ID）冲突被踢下线"
            5 -> "与对端的P2P通道已连接"
            6 -> "与对端的P2P通道已断开"
            7 -> "对端已经离线"
            8 -> "隧道映射添加"
            9 -> "隧道映射删除"
            10 -> "隧道映射已连接"
            11 -> "隧道映射已断开"
            12 -> "P2P服务器推送消息"
            13 -> "P2P连接通道的信息"
            15 -> "节点转发的状态信息"
            16 -> "节点转发的贡献统计信息"
            17 -> "节点转发的消费统计信息"
            18 -> "TCP会话连接请求失败"
            19 -> "与对端连接的认证请求"
            20 -> "与对端连接的认证结果"
            else -> "未知"
        }
    }

}
