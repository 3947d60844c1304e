package com.obvifen.ybroadcast

/**
 * This app coming on line at the given address.
 */
data class BAppOnline(
    val ip: String
) : BaseSendMsg()
