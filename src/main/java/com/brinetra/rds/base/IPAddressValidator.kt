package com.brinetra.rds.base

/**
 * Checks a dotted IPv4 address such as "127.0.0.1": four parts of digits, each 0 to 255.
 */
object IPAddressValidator {

    private val IPV4_PATTERN = Regex("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$")

    fun isValidIPAddress(ip: String): Boolean {
        val match = IPV4_PATTERN.matchEntire(ip) ?: return false
        return match.groupValues.drop(1).all { it.toInt() <= 255 }
    }
}
