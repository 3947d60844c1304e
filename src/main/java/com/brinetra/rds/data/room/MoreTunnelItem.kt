/*
 * One server and client port pair, both held as mutable strings.
 */
package com.brinetra.rds.data.room

data class MoreTunnelItem(
    var server_port: String,
    var client_port: String,
)
