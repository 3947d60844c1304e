package com.tilldream.nans.api

import com.brinetra.rds.data.room.ServerGetResp
import com.brinetra.rds.data.room.ServerItem
import com.brinetra.rds.data.room.ServerUploadResp
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * The cloud sync server's API: a group's mappings are read and written at one path.
 */
interface NetService {

    @GET("mapping")
    fun getData(@Query("groupName") groupName: String): Observable<ServerGetResp>

    /**
     * Items without an id are new; the response carries every stored item with its id.
     */
    @PUT("mapping")
    fun putData(@Body list: List<ServerItem>): Observable<ServerUploadResp>
}
