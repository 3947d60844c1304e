/*
 * One test checks the pure string, number and list helpers against fixed inputs and their expected
 * results. It covers time formatting, phone number and email checks, BigDecimal and zero-padding
 * formatting, safe list indexing, stripping an @ mention, and file extension checks.
 */
package com.brinetra.rds.base

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal

// Job 19: the pure text and format helpers give their documented results.
class CommonExtsTest {

    @Test
    fun helpersGiveDocumentedResults() {
        // Milliseconds become mm:ss with whole seconds, and minutes do not wrap at 60. For
        // example, 61000 gives 01:01 and 3600000 gives 60:00.
        assertEquals(listOf("00:00", "00:05", "01:01", "01:30", "02:01", "60:00"),
            listOf(0L, 5000L, 61000L, 90000L, 121000L, 3600000L).map { it.formatTime() })

        // Eleven digits with an accepted prefix pass; the prefix 154 and a ten-digit number fail.
        assertTrue("13812345678".isMobileNO())
        assertTrue("17012345678".isMobileNO())
        assertFalse("15412345678".isMobileNO())
        assertFalse("1381234567".isMobileNO())
        assertFalse("".isMobileNO())

        // A bracketed IP address is accepted as the domain. A domain without a dot, or a space in
        // the local part, is refused.
        assertTrue("a.b-c_d@mail.example.com".isEmail())
        assertTrue("x@[192.168.0.1]".isEmail())
        assertFalse("a@b".isEmail())
        assertFalse("a b@c.com".isEmail())

        // Null gives "0", and trailing zeros go. Plain notation is kept, so 100 stays "100".
        assertEquals("0", (null as BigDecimal?).stripZeros())
        assertEquals("0", BigDecimal("0.00").stripZeros())
        assertEquals("1.5", BigDecimal("1.500").stripZeros())
        assertEquals("100", BigDecimal("100").stripZeros())

        // A single character gets a leading zero; two characters are left alone.
        assertEquals("05", "5".beforeZero())
        assertEquals("12", "12".beforeZero())
        assertNull((null as List<Int>?).getItemOrNull(0))
        assertNull(listOf(1).getItemOrNull(1))
        assertEquals(1, listOf(1).getItemOrNull(0))
        // The leading @ mention and the space after it are removed.
        assertEquals("hi", "@tom hi".regexAt())
        // The check also passes an upper-case JPG extension.
        assertTrue("photo.JPG".isPng())
        assertFalse("song.mp3".isPng())
    }
}
