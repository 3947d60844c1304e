package com.brinetra.rds.base

import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Subscribes on the io scheduler and delivers the results on the main thread.
 */
fun <T> applySchedulers(): ObservableTransformer<T, T> {
    return ObservableTransformer { upstream ->
        upstream.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}

/**
 * For view clicks: only the first click in each 500 ms passes, so a double tap does not act twice.
 * The click passes on the thread it came from (the main thread); the timer only reopens the gate.
 */
fun <T> applyWidgetSchedulers(): ObservableTransformer<T, T> {
    return ObservableTransformer { upstream ->
        upstream.throttleFirst(500, TimeUnit.MILLISECONDS)
    }
}
