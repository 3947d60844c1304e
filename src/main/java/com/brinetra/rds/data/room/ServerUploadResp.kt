/*
 * Like ServerGetResp, but its ServerItem list may be null.
 */
package com.brinetra.rds.data.room

data class ServerUploadResp(
    val code:Int,
    val errorMsg:String,
    val currentTime:Long,
    val data: List<ServerItem>?
)
