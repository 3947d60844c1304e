package com.obvifen.ybroadcast

/**
 * The broadcast's JSON body: a message code (1000 heartbeat, 1001 app online, 1002 device
 * offline) and the message itself.
 */
data class BBaseBean<T>(
    val code: Int,
    val data: T
)
