/*
 * A dialog fragment base whose onCreate only forwards, so it takes on the window setup of
 * EasyBaseDialogFragment.
 */
package com.brinetra.rds.base.common

import android.os.Bundle

abstract class BaseDialogFragment: EasyBaseDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
