/*
 * Holds a list of MoreTunnelItem port pairs in data.
 */
package com.brinetra.rds.data.room

data class MoreTunnel(
    val data: List<MoreTunnelItem>,
)
