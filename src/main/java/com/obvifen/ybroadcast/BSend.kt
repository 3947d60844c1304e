/*
 * Sends and listens for UDP datagrams on a fixed multicast group and port, each on its own
 * background thread. The build methods serialize a BBaseBean (a numeric type code plus a payload)
 * to JSON with Gson and put a text header of FLAG, DATE, SOURCE and DATA lines in front of it.
 * receive treats datagrams that start with that same FLAG line as this protocol and logs all
 * others under a separate message. A caller pairs them, e.g. sendMulticast(buildHeartbeat()).
 */
package com.obvifen.ybroadcast

import android.util.Log
import com.google.gson.Gson
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.MulticastSocket
import kotlin.concurrent.thread

object BSend {

    /**
     * Used for binding the multicast listener and as the destination port of every multicast and
     * broadcast send.
     */
    val port = 1900
    val MULTI_IP = "239.255.255.250"

    fun receive() {

        thread {
            var multicastSocket: MulticastSocket? = null
            try {
                val multiIP = InetAddress.getByName(MULTI_IP)

                // Fails before binding when MULTI_IP is outside the multicast range, because
                // joinGroup needs a group address; the exception ends the thread through catch and
                // finally.
                if (!multiIP.isMulticastAddress) throw IllegalArgumentException("please use multicast ip 224.0.0.0 to 239.255.255.255");

                multicastSocket = MulticastSocket(port)
                multicastSocket.joinGroup(multiIP)
                // At 256 KiB the buffer is larger than any UDP payload, so no datagram is cut
                // short.
                val bs = ByteArray(256 * 1024)
                var packet = DatagramPacket(bs, 256 * 1024)
                // Runs until receive throws, and then finally closes the socket.
                while (true) {

                    multicastSocket.receive(packet)
                    // Only the first packet.length bytes are decoded, with the platform default
                    // charset; later bytes are leftovers from earlier datagrams.
                    val receivedData = String(packet.data, 0, packet.length)
                    val address = packet.address
                    val portNumber = packet.port
                    // Matches messages from getBaseAndroidNas and getBaseClientAndroid, whose
                    // first line is this flag.
                    if (receivedData.startsWith("FLAG:TILLDREAM")) {
                        Log.e("***", "==>receivedData:" + receivedData)
                        Log.e("***", "==>address:" + address)
                        Log.e("***", "==>portNumber:" + portNumber)

                    } else {
                        Log.e("***", "==>接收到无聊广播")
                        Log.e("***", "==>address:" + address)
                        Log.e("***", "==>portNumber:" + portNumber)
                    }

                    //复用缓冲区
                    packet = DatagramPacket(bs, 256 * 1024)
                }


            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                multicastSocket?.close()
            }

        }


    }

    fun sendMulticast(message: String) {
        thread {
            try {
                var multicastSocket = MulticastSocket()
                var multiIP = InetAddress.getByName(MULTI_IP)
                // use closes the socket after this single send, even if send throws.
                multicastSocket.use { it.send(
                    DatagramPacket(
                        message.toByteArray(),
                        message.toByteArray().size,
                        multiIP,
                        port
                    )
                ) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun buildHeartbeat(): String {
        val hbBase = BBaseBean<BHeartbeat>(
            1000,
            data = BHeartbeat(
                "yaj50534741ceb05f9b",
                "yaw33223042coo27p7vbi",
                "1.1.4",
                12,
                "192.168.1.109",
                18316,
                true,
                1,
                "1fr8uiZ32eZBcrIPEpUXy5gi1gk9gb0kNHv0CssIBJMUJ995btB0GQ=="
            )
        )
        val toJson = Gson().toJson(hbBase)
        // The result looks like
        // "FLAG:TILLDREAM\nDATE:<millis>\nSOURCE:ANDROID_NAS\nDATA:{...json...}".
        return getBaseAndroidNas() + toJson
    }

    fun buildDevOffLine(): String {

        val bd = BBaseBean(1002, BDevOffLine("yaj50534741ceb05f9b", "192.168.1.109"))
        val json = Gson().toJson(bd)

        return getBaseAndroidNas() + json
    }

    fun buildAppOnline(): String {

        // Only this message uses the CLIENT_ANDROID header; the heartbeat (1000) and offline
        // (1002) messages use ANDROID_NAS.
        val bd = BBaseBean(1001, BAppOnline("192.168.1.109"))
        val json = Gson().toJson(bd)

        return getBaseClientAndroid() + json
    }

    private fun getBaseAndroidNas(): String {
        val sb = StringBuilder()
        sb.appendLine("FLAG:TILLDREAM")
        sb.appendLine("DATE:${System.currentTimeMillis()}")
        sb.appendLine("SOURCE:ANDROID_NAS")
        // There is no newline after DATA:, so the JSON starts on the same line and runs to the end
        // of the message.
        sb.append("DATA:")

        return sb.toString()
    }

    private fun getBaseClientAndroid(): String {
        val sb = StringBuilder()
        sb.appendLine("FLAG:TILLDREAM")
        sb.appendLine("DATE:${System.currentTimeMillis()}")
        sb.appendLine("SOURCE:CLIENT_ANDROID")
        sb.append("DATA:")

        return sb.toString()
    }

    private fun sendBroadcast() {
        thread {
            try {
                val udpSocket = DatagramSocket()
                // The limited broadcast address reaches hosts on the local network segment on
                // port.
                val broadcastAddress = InetAddress.getByName("255.255.255.255")
                val message = "摩西摩西,我是张三,听到请回复...".toByteArray()
                val packet = DatagramPacket(message, message.size, broadcastAddress, port)
                udpSocket.send(packet)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun receiveBroadcast() {

        thread {
            try {
                val udpSocket = DatagramSocket(9999)
                val bs = ByteArray(256 * 1024)
                var packet = DatagramPacket(bs, 256 * 1024)
                while (true) {
                    udpSocket.receive(packet)
                    val receivedData = String(packet.data, 0, packet.length)
                    val address = packet.address
                    val portNumber = packet.port

                    Log.e("***", "==>receivedData:" + receivedData)
                    Log.e("***", "==>address:" + address)
                    Log.e("***", "==>portNumber:" + portNumber)
                    // receive shrank the packet's length to the last datagram's size, so a fresh
                    // packet over the same buffer restores the full capacity.
                    packet = DatagramPacket(bs, 256 * 1024)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
