/*
 * Checks that a TunnelBean comes back unchanged from a Parcel round trip. It also checks that its
 * ports string, which convertJson builds from MoreTunnel pairs, reads back through
 * convertMoreTunnel, moreTunnels and getServerItem, and that unreadable ports give an empty list
 * rather than an error.
 */
package com.brinetra.rds.data

import android.os.Parcel
import com.brinetra.rds.data.room.MoreTunnel
import com.brinetra.rds.data.room.MoreTunnelItem
import com.brinetra.rds.data.room.TunnelBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The parcel AddFragment's arguments carry and the ports JSON that AddFragment writes and DetailFragment reads.
@RunWith(RobolectricTestRunner::class)
class TunnelBeanTest {

    @Test
    fun parcelRoundTripKeepsEveryFieldWithOrWithoutId() {
        val ports = TunnelBean.convertJson(MoreTunnel(listOf(MoreTunnelItem("80", "8080"))))
        // The two beans cover a null and a set first field and a filled and an empty ports string;
        // the second call passes 13 arguments, so its last parameter takes its default value.
        val beans = listOf(
            TunnelBean(null, -1, "g1", "c1", "web", "dev", "10.0.0.1", "127.0.0.1", ports, 1, true, "", "", false),
            TunnelBean(7, 42, "g1", "c1", "ssh", "dev2", "10.0.0.2", "127.0.0.2", "", 0, false, "com.a", "A"))
        for (bean in beans) {
            val parcel = Parcel.obtain()
            bean.writeToParcel(parcel, 0)
            // This marker is written after the bean, so reading it back proves that
            // createFromParcel consumed exactly what writeToParcel wrote, no more and no less.
            parcel.writeString("end")
            parcel.setDataPosition(0)
            // TunnelBean supports copy(), so it is a data class, and this equality compares every
            // constructor property.
            assertEquals(bean, TunnelBean.CREATOR.createFromParcel(parcel))
            assertEquals("end", parcel.readString())
            parcel.recycle()
        }
    }

    @Test
    fun portsJsonRoundTripAndBadInputGiveEmptyList() {
        val pairs = listOf(MoreTunnelItem("80", "8080"), MoreTunnelItem("443", "8443"))
        val json = TunnelBean.convertJson(MoreTunnel(pairs))
        assertEquals(pairs, TunnelBean.convertMoreTunnel(json).data)
        val bean = TunnelBean(null, 3, "g1", "c1", "web", "dev", "10.0.0.1", "127.0.0.1", json, 0, true, "", "")
        assertEquals(pairs, bean.moreTunnels)
        // The strings become numbers in order: the pair "80" and "8080" gives serverPort 80 and
        // clientPort 8080.
        assertEquals(listOf(80 to 8080, 443 to 8443), bean.getServerItem().ports!!.map { it.serverPort to it.clientPort })
        // Absent, empty, non-JSON, a JSON array and JSON null must each give empty data rather
        // than throw; the value names the failing case.
        for (bad in listOf(null, "", "not json", "[1,2]", "null")) {
            assertTrue("$bad", TunnelBean.convertMoreTunnel(bad).data.isEmpty())
        }
        // A truncated object read through the bean's own property must also give an empty list.
        assertTrue(bean.copy(ports = "{").moreTunnels.isEmpty())
    }
}
