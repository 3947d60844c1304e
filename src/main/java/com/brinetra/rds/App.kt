/*
 * Sets up the process at launch: stores this instance in INSTANCE, then initializes TunnelManager,
 * MyLog and Hawk, in that order.
 */
package com.brinetra.rds

import android.app.Application
import com.brinetra.rds.base.MyLog
import com.brinetra.rds.tunnel.TunnelManager
import com.orhanobut.hawk.Hawk

class App: Application() {
    override fun onCreate() {
        super.onCreate()
        INSTANCE = this

        TunnelManager.init(this)
        MyLog.init(this)
        //必须先初始化。
        Hawk.init(this).build()

        initFragmentation()
    }

    fun initFragmentation(){

    }

    companion object {
        /**
         * Assigned in onCreate, so reading it before the Application is created throws, since it
         * is lateinit.
         */
        lateinit var INSTANCE: App
    }
}
