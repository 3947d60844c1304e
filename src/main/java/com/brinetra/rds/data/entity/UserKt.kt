/*
 * Keeps the logged-in user and per-user selector id lists in Hawk. Saving a user also writes a
 * second "last user" copy that delUserInfo leaves in place. All selector calls build their key
 * from whichever user is current when they run.
 */
@file:JvmName("UserKt")

package com.brinetra.rds.data.entity

import com.orhanobut.hawk.Hawk

const val KEY_USER_INFO = "KEY_USER_INFO"

const val KEY_LAST_USER_INFO = "KEY_LAST_USER_INFO"

const val KEY_SELECTOR_ID = "KEY_SELECTOR_ID"

fun putUserInfo(userInfo: User) {
    Hawk.put(KEY_USER_INFO, userInfo)
    // The second key is never cleared here, so getLastUserInfo still returns this user after
    // delUserInfo.
    Hawk.put(KEY_LAST_USER_INFO, userInfo)
}

fun getUserInfo(): User? {
    return Hawk.get<User>(KEY_USER_INFO)
}

fun getLastUserInfo(): User? {
    return Hawk.get<User>(KEY_LAST_USER_INFO)
}

fun delUserInfo() {
    Hawk.delete(KEY_USER_INFO)
}

fun delSelectorIds() {
    Hawk.delete(getSelectorIdsKey())
}

fun getSelectorIds(): MutableList<Int>? {
    return Hawk.get<MutableList<Int>?>(getSelectorIdsKey())
}

fun setSelectorIds(ids: MutableList<Int>) {
    Hawk.put(getSelectorIdsKey(), ids)
}


/**
 * getUserInfo is read twice. When no user is stored, both parts fall back to empty strings, so
 * every logged-out call shares one key.
 */
private fun getSelectorIdsKey(): String {
    return KEY_SELECTOR_ID + "_" + (getUserInfo()?.groupName
        ?: "") + "_" + (getUserInfo()?.clientID ?: "")
}
