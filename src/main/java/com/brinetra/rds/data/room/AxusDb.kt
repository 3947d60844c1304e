/*
 * Keeps one lazily built Room database named AxusDb with a single TunnelBean table; callers reach
 * the DAO through get(context).axusDao().
 */
package com.brinetra.rds.data.room

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    version = 1,
    entities = [TunnelBean::class],
    exportSchema = false
)
abstract class AxusDb : RoomDatabase() {

    abstract fun axusDao(): AxusDao

    companion object {

        private var instance: AxusDb? = null

        /**
         * Synchronized so that concurrent first calls build the database only once; initDb always
         * sets instance before get dereferences it.
         */
        @Synchronized
        fun get(context: Context): AxusDb {
            if (instance == null) initDb(context)
            return instance!!
        }

        private fun initDb(context: Context) {
            Log.e("***", "====>创建数据库")
            // A version bump with no migration drops and recreates the tables, so stored rows are
            // lost.
            instance = Room.databaseBuilder(
                context.applicationContext,
                AxusDb::class.java,
                "AxusDb"
            ).addCallback(object : Callback() {
                override fun onCreate(db: SupportSQLiteDatabase) {
                    Log.e("***", "====>创建数据库成功")
                }
            }).fallbackToDestructiveMigration().build()
        }
    }
}
