/*
 * A Room entity for one port-mapping tunnel that Android can also pass between components as a
 * Parcelable. Its ports field stores a JSON string: convertMoreTunnel parses it into a MoreTunnel,
 * which moreTunnels and getServerItem read, and convertJson builds that string from a MoreTunnel.
 * writeToParcel and CREATOR.createFromParcel must handle the fields in exactly the same order and
 * with the same types. getServerItem turns the stored row into a ServerItem, and fills in the id
 * only when s_id is not -1.
 */
package com.brinetra.rds.data.room

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.brinetra.rds.base.MyLog
import com.google.gson.Gson

@Entity
data class TunnelBean(
    @PrimaryKey(autoGenerate = true)
    var c_id: Int?,
    var s_id: Long,
    var group_name: String,
    var account: String,
    var name: String,
    var server_id: String,
    // 服务器地址
    var server_address: String,
    // 需要映射的地址
    var client_address: String,
    // 映射端口
    var ports: String,
    // 连接类型  0 TCP 1 HTTP
    var connect_type: Int,
    var encrypted: Boolean,
    // 绑定的app包名
    var bind_app_pack_name: String,
    // 绑定的app名称
    var bind_app_name: String,
    // 是否覆盖存储数据
    var isCover: Boolean = true
) : Parcelable {
    override fun describeContents(): Int {
        // Returning 0 reports that the parcel carries no file descriptors.
        return 0
    }

    fun isServerData(): Boolean {
        // -1 marks a record without a server-side id, and getServerItem then sends a null id.
        return s_id != -1L
    }

    val isHttp: Boolean get() {
        return connect_type == 1
    }

    val isTcp: Boolean get() {
        return connect_type == 0
    }

    val connectVo: String get() {
        // Any value other than 0 gives "HTTP", so a connect_type of 2 shows "HTTP" even though
        // isHttp is false.
        return if (connect_type == 0) "TCP" else "HTTP"
    }

    val moreTunnels: List<MoreTunnelItem> get() {
        // The ports JSON is parsed again on every read, and bad or empty JSON gives an empty list.
        return convertMoreTunnel(ports).data
    }

    fun getServerItem(): ServerItem {
        val portsList = mutableListOf<ServerMorePortItem>()
        val portsItem = convertMoreTunnel(ports)
        // Each parsed entry becomes one ServerMorePortItem, and a null port stays null through the
        // safe call.
        for (tunnelItem in portsItem.data) {
            portsList.add(
                ServerMorePortItem(
                    serverPort = tunnelItem.server_port?.toInt(),
                    clientPort = tunnelItem.client_port?.toInt()
                )
            )
        }
        return ServerItem(
            id = if (isServerData()) s_id else null,
            groupName = group_name,
            appName = name,
            serverId = server_id,
            serverIp = server_address,
            clientIp = client_address,
            connectionType = connect_type,
            encrypted = if (encrypted) 1 else 0,
            ports = portsList,
            updateTime = null
        )
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TunnelBean> = object : Parcelable.Creator<TunnelBean> {
            override fun createFromParcel(parcel: Parcel): TunnelBean {
                return TunnelBean(
                    // 先读是否为空的标记，再读值
                    c_id = if (parcel.readInt() == 0) null else parcel.readInt(),
                    s_id = parcel.readLong(),
                    group_name = parcel.readString()!!,
                    account = parcel.readString()!!,
                    name = parcel.readString()!!,
                    server_id = parcel.readString()!!,
                    server_address = parcel.readString()!!,
                    client_address = parcel.readString()!!,
                    ports = parcel.readString()!!,
                    connect_type = parcel.readInt(),
                    encrypted = parcel.readInt() != 0,
                    bind_app_pack_name = parcel.readString()!!,
                    bind_app_name = parcel.readString()!!,
                    isCover = parcel.readInt() != 0
                )
            }

            // Android uses this to build typed arrays when it unparcels lists of TunnelBean.
            override fun newArray(size: Int): Array<TunnelBean?> {
                return arrayOfNulls(size)
            }
        }

        /**
         *  转为json字符串
         */
        fun convertJson(data: MoreTunnel): String {
            // If serialization fails, the error is logged and an empty string is returned, which
            // convertMoreTunnel later reads as an empty tunnel list.
            return try {
                val gson = Gson()
                gson.toJson(data)
            } catch (e: Exception) {
                MyLog.e("***", "convertJson ==> 失败了 " + e.message)
                MyLog.e("***", "convertJson ==> json:$data")
                ""
            }
        }

        fun convertMoreTunnel(json: String?): MoreTunnel {
            try {
                // Null or empty input, like a parse exception, falls through to a MoreTunnel with
                // an empty mutable list.
                if (json != null && json.isNotEmpty()) {
                    val gson = Gson()
                    return gson.fromJson(json, MoreTunnel::class.java)
                }
            } catch (e: Exception) {
                MyLog.e("***", "convertMoreTunnel ==> 失败了 " + e.message)
                MyLog.e("***", "convertMoreTunnel ==> json:$json")
            }
            return MoreTunnel(mutableListOf())
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Copying the var into a local lets Kotlin smart-cast it to a non-null Int.
        val cId = c_id
        if (cId == null) {
            // The 0/1 presence flag comes before the value, and createFromParcel reads the flag
            // first to decide whether to read a second Int.
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(cId)
        }
        parcel.writeLong(s_id)
        parcel.writeString(group_name)
        parcel.writeString(account)
        parcel.writeString(name)
        parcel.writeString(server_id)
        parcel.writeString(server_address)
        parcel.writeString(client_address)
        parcel.writeString(ports)
        parcel.writeInt(connect_type)
        // Booleans are written as 1 or 0, and createFromParcel turns any non-zero value back into
        // true.
        parcel.writeInt(if (encrypted) 1 else 0)
        parcel.writeString(bind_app_pack_name)
        parcel.writeString(bind_app_name)
        parcel.writeInt(if (isCover) 1 else 0)
    }
}
