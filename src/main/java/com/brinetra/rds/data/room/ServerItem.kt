package com.brinetra.rds.data.room

/**
 * Describes one server entry; every field is nullable, so readers must handle absent values,
 * including the port list.
 */
data class ServerItem(
    val id: Long?,
    val groupName: String?,
    val appName: String?,
    val serverId: String?,
    val serverIp: String?,
    val clientIp: String?,
    val connectionType: Int?,
    val encrypted: Int?,
    val ports: List<ServerMorePortItem>?,
    val updateTime: String?,
)
