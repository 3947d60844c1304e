package com.obvifen.ybroadcast

/**
 * A device's heartbeat. port is the device's service port, the one Tunnel.getRemoteListenerPort
 * gives for its barcode prefix (18316 for "yaj").
 */
data class BHeartbeat(
    val barcode: String,
    val p2pId: String,
    val versionName: String,
    val versionCode: Int,
    val ip: String,
    val port: Int,
    val online: Boolean,
    val status: Int,
    val token: String
) : BaseSendMsg()
