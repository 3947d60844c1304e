/*
 * Reads tunnel_bean rows through Room and inherits BaseDao's write methods; each query keeps only
 * rows with deleted = 0 that match both account and group name.
 */
package com.brinetra.rds.data.room

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query

@Dao
interface AxusDao : BaseDao<TunnelBean> {

    /**
     * LiveData re-emits this newest-first list whenever the table changes.
     */
    @Query("select * from tunnel_bean where deleted = 0 and account =:account and group_name = :groupName order by id desc")
    fun queryAll(groupName: String, account: String): LiveData<List<TunnelBean>>

    @Query("select * from tunnel_bean where deleted = 0 and account =:account and group_name = :groupName order by id desc")
    fun queryAllSync(groupName: String, account: String): List<TunnelBean>

    @Query("select * from tunnel_bean where deleted = 0 and server_id = :s_id and account =:account and group_name = :groupName")
    fun queryByServerIdSync(s_id: Long, groupName: String, account: String): List<TunnelBean>

    /**
     * Empties the whole table, whatever the deleted flag or account.
     */
    @Query("delete from tunnel_bean")
    fun deleteAll()
}
