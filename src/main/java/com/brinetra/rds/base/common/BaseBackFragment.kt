/*
 * A swipe-back fragment base whose onCreate only forwards to EasyBaseBackFragment, so it takes on
 * all of that class's behaviour.
 */
package com.brinetra.rds.base.common

import android.os.Bundle

/**
 * @Description 允许手势右滑删除的Fragment
 */
abstract class BaseBackFragment : EasyBaseBackFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
