/*
 * Same nullable server and client port pair shape as ServerMorePortItem.
 */
package com.brinetra.rds.data.room

data class ServerPutItem(

    val serverPort: Int?,
    val clientPort: Int?
)
