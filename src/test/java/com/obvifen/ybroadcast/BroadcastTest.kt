/*
 * Splits the text of each BSend message into four header lines and a JSON body, then checks the
 * code and data fields of the heartbeat, device-offline and app-online messages.
 */
package com.obvifen.ybroadcast

import com.brinetra.rds.tunnel.Tunnel
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// Job 16: the messages BSend multicasts (sending itself names a fixed multicast group and is not run).
class BroadcastTest {

    /** The four header lines, checked, and the JSON body of DATA. */
    private fun body(message: String, source: String): JsonObject {
        val lines = message.split("\n")
        // Exactly four lines are required, so a trailing newline would add an empty fifth line and
        // fail the check.
        assertEquals(4, lines.size)
        assertEquals("FLAG:TILLDREAM", lines[0])
        // Thirteen digits is the length of a current millisecond timestamp.
        assertTrue(lines[1], lines[1].matches(Regex("DATE:\\d{13}")))
        assertEquals("SOURCE:$source", lines[2])
        assertTrue(lines[3].startsWith("DATA:"))
        return JsonParser.parseString(lines[3].removePrefix("DATA:")).asJsonObject
    }

    @Test
    fun messagesCarryHeaderAndEveryValue() {
        val hb = body(BSend.buildHeartbeat(), "ANDROID_NAS")
        assertEquals(1000, hb["code"].asInt)
        val d = hb["data"].asJsonObject
        // The key set is compared exactly, so any added or dropped field fails.
        assertEquals(setOf("barcode", "p2pId", "versionName", "versionCode", "ip", "port", "online", "status", "token"), d.keySet())
        assertEquals("yaj50534741ceb05f9b", d["barcode"].asString)
        // The advertised port must equal the tunnel's remote listener port for the same barcode,
        // converted to Int.
        assertEquals(Tunnel.getRemoteListenerPort(d["barcode"].asString).toInt(), d["port"].asInt)
        assertEquals(12, d["versionCode"].asInt)
        assertTrue(d["online"].asBoolean)

        val off = body(BSend.buildDevOffLine(), "ANDROID_NAS")
        assertEquals(1002, off["code"].asInt)
        // The JSON text is compared whole, so key order and any extra key both matter.
        assertEquals("""{"barcode":"yaj50534741ceb05f9b","ip":"192.168.1.109"}""", off["data"].toString())

        val online = body(BSend.buildAppOnline(), "CLIENT_ANDROID")
        assertEquals(1001, online["code"].asInt)
        assertEquals("""{"ip":"192.168.1.109"}""", online["data"].toString())
    }
}
