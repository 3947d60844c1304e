package com.obvifen.ybroadcast

/**
 * A device going off line.
 */
data class BDevOffLine(
    val barcode: String,
    val ip: String
) : BaseSendMsg()
