/*
 * Keeps the local Room tunnel table in step with the server for the current user, and can push
 * local tunnels back to it. getData fetches the group's server list and first deletes
 * server-origin rows the response no longer contains. It then updates rows it can match and
 * inserts the rest. It finishes by firing a one-shot listener. A Hawk flag, which defaults to on,
 * can turn the fetch off, in which case only the delayed listener call happens. upload sends
 * beans, backfills missing server ids into them from the reply, saves them and reports the outcome
 * through a callback.
 */
package com.brinetra.rds.data.net

import com.brinetra.rds.App
import com.brinetra.rds.base.MyLog
import com.brinetra.rds.base.applySchedulers
import com.brinetra.rds.data.entity.getUserInfo
import com.brinetra.rds.data.room.AxusDb
import com.brinetra.rds.data.room.MoreTunnel
import com.brinetra.rds.data.room.MoreTunnelItem
import com.brinetra.rds.data.room.ServerItem
import com.brinetra.rds.data.room.TunnelBean
import com.orhanobut.hawk.Hawk
import com.tilldream.nans.api.NetService
import com.tilldream.nans.net.RetrofitFactoryRX
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

object NetInitDataManager {
    private const val SYNC_KEY = "SYNC_KEY"
    private const val IS_LOADED_DATA_KEY = "IS_LOADED_DATA_KEY"

    /**
     * Resolved once, on first access to the object, from App.INSTANCE, which must already exist by
     * then.
     */
    private val axusDao = AxusDb.get(App.INSTANCE).axusDao()

    /**
     * Holds a single listener: each registration replaces the previous one, and notifyCompleter
     * resets it so a registration fires at most once.
     */
    private var firstLoadDataCompleterListener: (() -> Unit) = { }

    private var nasService = RetrofitFactoryRX.instance.create(NetService::class.java)

    fun addFirstLoadDataCompleterListener(l: (() -> Unit)) {
        this.firstLoadDataCompleterListener = l
    }

    private fun notifyCompleter() {
        firstLoadDataCompleterListener()
        // The reset runs after the call, so a listener that registers a new listener from inside
        // itself has that registration discarded.
        firstLoadDataCompleterListener = {}
    }

    fun openSync() {
        Hawk.put(SYNC_KEY, true)
    }

    fun closeSync() {
        Hawk.put(SYNC_KEY, false)
    }

    fun isSync(): Boolean = Hawk.get(SYNC_KEY, true)

    fun getData() {
        // With sync off there is no network or database work, but callers waiting on the listener
        // are still released after a one-second delay.
        if (!isSync()) {
            //延时1秒
            Observable.timer(1000, TimeUnit.MILLISECONDS)
                .compose(applySchedulers())
                .subscribe({
                    notifyCompleter()
                })
            return
        }
        // Both subscribe and observe on the io scheduler, so the synchronous DAO calls below and
        // the listener all run off the main thread.
        nasService.getData(getUserInfo()?.groupName ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe({
                if (it.code == 0) {
                    // Runs before the emptiness check, so a successful reply with a null or empty
                    // list removes every server-origin row for this user.
                    deleteNotHave(it.data)
                    if (!it.data.isNullOrEmpty()) {
                        val list = mutableListOf<TunnelBean>()
                        // Local rows are looked up by server id, using 0 when the id is null,
                        // scoped to the current group and client.
                        it.data?.forEach { serverItem ->
                            val localBeans = axusDao.queryByServerIdSync(
                                serverItem.id ?: 0,
                                getUserInfo()?.groupName ?: "",
                                getUserInfo()?.clientID ?: ""
                            )
                            // No local match gives a new row. encrypted is true unless the server
                            // sends exactly 0, so null gives true, 1 gives true and 0 gives false.
                            if (localBeans.isNullOrEmpty()) {
                                list.add(
                                    TunnelBean(
                                        c_id = null,
                                        s_id = serverItem.id ?: -1,
                                        group_name = serverItem.groupName ?: "",
                                        account = getUserInfo()?.clientID ?: "",
                                        name = serverItem.appName ?: "",
                                        server_id = serverItem.serverId ?: "",
                                        server_address = serverItem.serverIp ?: "",
                                        client_address = serverItem.clientIp ?: "",
                                        ports = TunnelBean.convertJson(MoreTunnel(
                                            mutableListOf<MoreTunnelItem>().apply {
                                                // Each port pair is stored as strings; serverPort
                                                // 8080 with clientPort 80 becomes
                                                // MoreTunnelItem("8080", "80"). Null ports give an
                                                // empty list.
                                                serverItem.ports?.forEach { portItem ->
                                                    add(
                                                        MoreTunnelItem(
                                                            portItem.serverPort.toString(),
                                                            portItem.clientPort.toString()
                                                        )
                                                    )
                                                }
                                            })),
                                        connect_type = serverItem.connectionType ?: 0,
                                        encrypted = serverItem.encrypted == null || serverItem.encrypted != 0,
                                        bind_app_pack_name = "",
                                        bind_app_name = ""
                                    )
                                )
                            } else {
                                // Only the first match is refreshed. Its group_name, account and
                                // bound-app fields are left as they were locally.
                                val bean = localBeans.first()
                                bean.name = serverItem.appName ?: ""
                                bean.server_id = serverItem.serverId ?: ""
                                bean.server_address = serverItem.serverIp ?: ""
                                bean.client_address = serverItem.clientIp ?: ""
                                val moreTunnelItems = mutableListOf<MoreTunnelItem>()
                                serverItem.ports?.forEach {
                                    moreTunnelItems.add(
                                        MoreTunnelItem(
                                            it.serverPort.toString(),
                                            it.clientPort.toString()
                                        )
                                    )
                                }
                                bean.ports = TunnelBean.convertJson(MoreTunnel(moreTunnelItems))
                                bean.connect_type = serverItem.connectionType ?: 0
                                bean.encrypted =
                                    serverItem.encrypted == null || serverItem.encrypted != 0
                                // Updated rows are written one at a time as they are found, while
                                // new rows are collected and written once in a batch below.
                                axusDao.replace(bean)
                            }
                        }
                        if (list.isNotEmpty()) {
                            axusDao.replaceAll(list)
                        }
                    }
                } else {
                    MyLog.e("***", "==>getData 失败了 ${it.code}  ${it.errorMsg}")
                }
                // Reached for both success and non-zero codes, and the error branch below also
                // notifies, so waiting callers are always released.
                notifyCompleter()
            }, {
                MyLog.e("***", "==>getData 异常了 ${it.message}")
                notifyCompleter()
            })
    }

    /**
     * Deletes local rows for which isServerData() is true and whose s_id matches no id in
     * serverData (all of them when it is null); all other rows are kept.
     */
    private fun deleteNotHave(serverData: List<ServerItem>?) {
        val dbData = axusDao.queryAllSync(
            getUserInfo()?.groupName ?: "",
            getUserInfo()?.clientID ?: ""
        )
        dbData.forEach { tunnelBean ->
            if (tunnelBean.isServerData()) {
                var isExist = false
                serverData?.forEach {
                    // Every row in serverData is checked without stopping early, so the cost is
                    // local rows times server items.
                    if (it.id == tunnelBean.s_id) {
                        isExist = true
                    }
                }
                if (!isExist) {
                    axusDao.delete(tunnelBean)
                }
            }
        }
    }

    fun upload(data: List<TunnelBean>, callback: (Boolean, String) -> Unit) {
        // Each local bean is converted into the request shape; the reply is used below to fill in
        // ids that were never assigned.
        val serverDataList = mutableListOf<ServerItem>()
        data.forEach {
            serverDataList.add(it.getServerItem())
        }

        nasService.putData(serverDataList)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe({
                data.forEach { tunnel ->
                    if (tunnel.s_id == -1L) {
                        it.data?.forEach { serverItem ->
                            if (serverItem.groupName == tunnel.group_name && serverItem.appName == tunnel.name) {
                                tunnel.s_id = serverItem.id ?: 0
                            }
                        }
                    }
                }
                // Beans are saved even when the reply code is non-zero. The callback then runs on
                // the io thread and reports success only for code 0.
                axusDao.replaceAll(data)
                callback(it.code == 0, it.errorMsg ?: "网络异常")
            }, {
                callback(false, it.message ?: "网络异常")
            })
    }


}
