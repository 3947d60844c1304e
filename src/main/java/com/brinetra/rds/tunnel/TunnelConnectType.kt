package com.brinetra.rds.tunnel

/**
 * 自身连接状态的文字: the ipver and type of the SDK's event 13 for pgTunnelSvr0.
 */
object TunnelConnectType {

    fun getIpVer(ipVer: String): String {
        return when (ipVer) {
            "4" -> "IPV4"
            "6" -> "IPV6"
            else -> ipVer
        }
    }

    // The same connection types TunnelManager.getConnectVo names; -1 means no state yet.
    fun getCodeVo(code: Int): String {
        return when (code) {
            128 -> "内网穿透"
            129 -> "局域网直连"
            130 -> "节点转发"
            131 -> "服务器转发"
            else -> "未连接"
        }
    }
}
