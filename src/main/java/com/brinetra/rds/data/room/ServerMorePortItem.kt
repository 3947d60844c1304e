/*
 * A server and client port pair as nullable integers.
 */
package com.brinetra.rds.data.room

data class ServerMorePortItem(
    val serverPort: Int?,
    val clientPort: Int?,
)
