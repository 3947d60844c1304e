package com.brinetra.rds.data.room

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

/**
 * 增加、删除、更新操作封装
 */
interface BaseDao<T> {

    /**
     * 插入 如果主键存在则插入替换
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun replace(t: T)


    /**
     * 插入 批量 如果主键存在则插入替换
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun replaceAll(list: List<T>)


    /**
     * 删除
     */
    @Delete
    fun delete(t: T)


    /**
     * 更新 当更改某些字段等触发查询时使用该方法
     */
    @Update
    fun update(t: T)


    /**
     * 更新 批量
     */
    @Update
    fun update(list: List<T>)


}
