/*
 * Builds the one Retrofit used for the cloud API the first time the object is touched, with Gson
 * for bodies and RxJava2 Observables as call results. App.INSTANCE must exist by then.
 */
package com.tilldream.nans.net

import com.brinetra.rds.App
import com.brinetra.rds.R
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitFactoryRX {

    /**
     * The base URL is the app's cloud_base_url setting (res/values/settings.xml).
     */
    val instance: Retrofit = Retrofit.Builder()
        .baseUrl(App.INSTANCE.getString(R.string.cloud_base_url))
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
}
