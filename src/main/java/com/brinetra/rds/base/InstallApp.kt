/*
 * An immutable value holding packName, name and a nullable icon Drawable, with data-class
 * equality.
 */
package com.brinetra.rds.base

import android.graphics.drawable.Drawable

data class InstallApp (val packName: String, val name: String, val icon: Drawable?)
