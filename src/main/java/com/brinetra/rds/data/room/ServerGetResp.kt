/*
 * Pairs a result code and error message with a non-null ServerItem list.
 */
package com.brinetra.rds.data.room

data class ServerGetResp(
    val code:Int,
    val errorMsg:String,
    val currentTime:Long,
    val data: List<ServerItem>
)
