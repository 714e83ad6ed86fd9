/*
 * Sends SNMPv2c requests over UDP and turns the replies into SnmpResponse values. get and getNext
 * both go through sendPdu, which picks a random request ID, builds the message with
 * encodeSnmpV2cPacket, sends one datagram, waits for one reply and passes the bytes to
 * decodeSnmpResponse. walkSubtree chains getNext calls, feeding each reply OID back in as the next
 * cursor until a reply leaves the base subtree. Encoding is built from encodeTlv, encodeInteger
 * and encodeOid, and decoding reads through a BerReader whose position only moves forward.
 */
package com.example.telemetry

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SNMPv2c manager over UDP with a compact BER/TLV codec.
 * Supports GET, GETNEXT and GETNEXT-based subtree walks.
 */
object SnmpV2cClient {

    /**
     * Puts every OID in one request PDU with tag 0xA0, so a single reply carries all the varbinds;
     * transport failures come back as Timeout or Error values from sendPdu rather than as
     * exceptions.
     */
    suspend fun get(
        host: String,
        port: Int = 161,
        community: String,
        oids: List<String>,
        timeoutMs: Int = 3000
    ): SnmpResponse = sendPdu(host, port, community, oids, 0xA0, timeoutMs)

    /**
     * Sends one OID with tag 0xA1, asking the agent for the varbind that follows it.
     */
    suspend fun getNext(
        host: String,
        port: Int = 161,
        community: String,
        oid: String,
        timeoutMs: Int = 3000
    ): SnmpResponse = sendPdu(host, port, community, listOf(oid), 0xA1, timeoutMs)

    /**
     * Makes at most maxEntries round trips and returns what was gathered so far whenever one
     * fails, so a timeout midway gives a partial list, not an error.
     */
    suspend fun walkSubtree(
        host: String,
        port: Int = 161,
        community: String,
        baseOid: String,
        maxEntries: Int = 32,
        timeoutMs: Int = 2500
    ): List<SnmpVarBind> {
        val results = mutableListOf<SnmpVarBind>()
        var cursor = baseOid
        // Reply OIDs carry no leading dot, so the base is read as encodeOid reads it.
        val prefix = "${baseOid.trim().removePrefix(".")}."
        // The trailing dot in prefix keeps sibling arcs out: for base ".1.3.6.1.2.1.1" the prefix
        // is "1.3.6.1.2.1.1.", which matches "1.3.6.1.2.1.1.5.0" but not "1.3.6.1.2.1.10.1".
        for (i in 0 until maxEntries) {
            val response = getNext(host, port, community, cursor, timeoutMs)
            if (response !is SnmpResponse.Success) break
            val next = response.varBinds.firstOrNull() ?: break
            // Tags 0x80, 0x81 and 0x82 all decode to NoSuchObject, so any of them ends the walk.
            if (!next.oid.startsWith(prefix) || next.value is SnmpValue.NoSuchObject) break
            results.add(next)
            // Each next request starts from the OID just returned, so entries are collected in the
            // order the agent hands them out.
            cursor = next.oid
        }
        return results
    }

    private suspend fun sendPdu(
        host: String,
        port: Int,
        community: String,
        oids: List<String>,
        pduTag: Int,
        timeoutMs: Int
    ): SnmpResponse = withContext(Dispatchers.IO) {
        // The ID is at least 1, and decodeSnmpResponse rejects any reply that does not echo it.
        val requestId = Random.nextInt(1, Int.MAX_VALUE)
        val packet = encodeSnmpV2cPacket(community, requestId, oids, pduTag)
        val startMs = System.currentTimeMillis()
        val socket: DatagramSocket
        val address: InetAddress
        try {
            address = InetAddress.getByName(host)
            // soTimeout bounds each blocking receive, which is what turns a silent agent into a
            // SocketTimeoutException.
            socket = DatagramSocket().apply { soTimeout = timeoutMs }
            // Connecting the UDP socket limits receives to that address and port and lets an ICMP
            // port-unreachable surface as PortUnreachableException; the port is clamped, so 0
            // becomes 1 and 70000 becomes 65535.
            socket.connect(address, port.coerceIn(1, 65535))
        } catch (e: SocketTimeoutException) {
            return@withContext SnmpResponse.Timeout(
                "No SNMPv2c response from $host:$port within ${timeoutMs}ms (unreachable or wrong community)"
            )
        } catch (e: Exception) {
            // Code -1 marks transport failures; the decoder uses -2 to -6 for its own failures,
            // and positive codes are the agent's error-status.
            return@withContext SnmpResponse.Error(-1, e.message ?: "UDP transport error")
        }

        try {
            val outbound = DatagramPacket(packet, packet.size, address, port.coerceIn(1, 65535))
            socket.send(outbound)
            // A reply longer than 4096 bytes is cut to this size and decoded only as far as the
            // kept bytes go.
            val responseBuffer = ByteArray(4096)
            val inbound = DatagramPacket(responseBuffer, responseBuffer.size)
            socket.receive(inbound)
            // startMs is taken before the name lookup and socket setup, so latency includes them;
            // it is floored at 1 ms.
            val latencyMs = (System.currentTimeMillis() - startMs).coerceAtLeast(1)
            decodeSnmpResponse(responseBuffer, inbound.length, latencyMs, requestId)
        } catch (e: PortUnreachableException) {
            // Nothing listens on that port: no SNMP answer came, so this is not a rejection.
            SnmpResponse.Timeout("No SNMPv2c response from $host:$port (port unreachable)")
        } catch (e: SocketTimeoutException) {
            SnmpResponse.Timeout(
                "No SNMPv2c response from $host:$port within ${timeoutMs}ms (unreachable or wrong community)"
            )
        } catch (e: Exception) {
            SnmpResponse.Error(-1, e.message ?: "UDP transport error")
        } finally {
            // Closes the socket on every path once setup has succeeded; setup failures return
            // before a socket exists.
            socket.close()
        }
    }

    /**
     * Builds SEQUENCE { version 1, community, PDU { request-id, error-status 0, error-index 0,
     * varbind list } }, where each varbind pairs an OID with a NULL (05 00) value.
     */
    internal fun encodeSnmpV2cPacket(
        community: String,
        requestId: Int,
        oids: List<String>,
        pduTag: Int
    ): ByteArray {
        val varBindList = ByteArrayOutputStream().apply {
            oids.forEach { oid ->
                write(encodeTlv(0x30, encodeOid(oid) + byteArrayOf(0x05, 0x00)))
            }
        }
        val varBindSeq = encodeTlv(0x30, varBindList.toByteArray())
        val pdu = ByteArrayOutputStream().apply {
            write(encodeInteger(requestId.toLong()))
            write(encodeInteger(0))
            write(encodeInteger(0))
            write(varBindSeq)
        }
        val pduSeq = encodeTlv(pduTag, pdu.toByteArray())
        val message = ByteArrayOutputStream().apply {
            write(encodeInteger(1))
            write(encodeTlv(0x04, community.toByteArray(Charsets.UTF_8)))
            write(pduSeq)
        }
        return encodeTlv(0x30, message.toByteArray())
    }

    /**
     * The length uses the short form below 128, 0x81 plus one byte below 256, and 0x82 plus two
     * bytes otherwise; for example, 300 content bytes give 82 01 2C.
     */
    private fun encodeTlv(tag: Int, content: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(tag)
        val length = content.size
        when {
            length < 128 -> out.write(length)
            length < 256 -> {
                out.write(0x81)
                out.write(length)
            }
            else -> {
                out.write(0x82)
                out.write((length shr 8) and 0xFF)
                out.write(length and 0xFF)
            }
        }
        out.write(content)
        return out.toByteArray()
    }

    /**
     * Produces minimal two's complement: the loop stops once the remaining bits are all zeros or
     * all ones. For 200 it yields C8, then prepends 00 so the value is not read as negative (02 02
     * 00 C8); -1 gives 02 01 FF and 0 gives 02 01 00.
     */
    private fun encodeInteger(value: Long): ByteArray {
        val bytes = mutableListOf<Byte>()
        var v = value
        do {
            bytes.add(0, (v and 0xFF).toByte())
            v = v shr 8
        } while (v != 0L && v != -1L)
        if (value >= 0 && (bytes.first().toInt() and 0x80) != 0) {
            bytes.add(0, 0x00)
        }
        return encodeTlv(0x02, bytes.toByteArray())
    }

    /**
     * Non-numeric arcs are dropped by mapNotNull, and fewer than two arcs yield an OID holding a
     * single zero byte.
     */
    private fun encodeOid(oid: String): ByteArray {
        val parts = oid.trim().removePrefix(".").split(".")
            .mapNotNull { it.toLongOrNull() }
        if (parts.size < 2) return encodeTlv(0x06, byteArrayOf(0x00))
        val out = ByteArrayOutputStream()
        // The first two arcs share one byte as 40*X+Y, so 1.3 becomes 0x2B.
        out.write((parts[0] * 40 + parts[1]).toInt())
        for (i in 2 until parts.size) {
            var arc = parts[i]
            val pieces = mutableListOf<Int>()
            // Later arcs are split into base-128 digits, and every digit except the last carries
            // the 0x80 continuation bit: 300 is written as 82 2C.
            pieces.add((arc and 0x7F).toInt())
            arc = arc shr 7
            while (arc > 0) {
                pieces.add(((arc and 0x7F) or 0x80).toInt())
                arc = arc shr 7
            }
            for (j in pieces.indices.reversed()) {
                out.write(pieces[j])
            }
        }
        return encodeTlv(0x06, out.toByteArray())
    }

    /**
     * Reads fields in fixed wire order; any read past the array throws and is reported as code -5.
     */
    internal fun decodeSnmpResponse(
        data: ByteArray,
        length: Int,
        latencyMs: Long,
        requestId: Int
    ): SnmpResponse {
        return try {
            val reader = BerReader(data, length)
            if (reader.readTag() != 0x30) return SnmpResponse.Error(-2, "Malformed SNMP sequence")
            reader.readLength() // message content length
            // version and community are skipped without validation
            reader.readTag()
            reader.readSignedInt(reader.readLength())
            reader.readTag()
            reader.readBytes(reader.readLength())

            val pduTag = reader.readTag()
            // Only a Response PDU (0xA2) is accepted; a request or trap tag gives -3.
            if (pduTag != 0xA2) {
                return SnmpResponse.Error(-3, "Unexpected SNMP PDU 0x${pduTag.toString(16)}")
            }
            reader.readLength() // PDU content
            // If the tag is not INTEGER, short-circuiting skips reading the ID and reports a
            // mismatch.
            if (reader.readTag() != 0x02 || reader.readSignedInt(reader.readLength()) != requestId.toLong()) {
                return SnmpResponse.Error(-6, "SNMP response request ID did not match")
            }
            reader.readTag()
            val errorStatus = reader.readSignedInt(reader.readLength()).toInt()
            reader.readTag()
            // error-index is read only to advance the position and is then discarded.
            reader.readSignedInt(reader.readLength())

            if (errorStatus != 0) {
                // The agent's nonzero error-status becomes the Error code, so any varbinds after
                // it are not decoded.
                return SnmpResponse.Error(errorStatus, "SNMP error-status=$errorStatus")
            }

            if (reader.readTag() != 0x30) return SnmpResponse.Error(-4, "Missing VarBindList")
            val varBindListLen = reader.readLength()
            // Clamping to the received length keeps a wrong list length from running the loop past
            // the datagram.
            val varBindEnd = (reader.pos + varBindListLen).coerceAtMost(length)
            val varBinds = mutableListOf<SnmpVarBind>()

            // Decoding stops at the first element that is not a SEQUENCE holding an OID, and the
            // varbinds read up to then are still returned as Success.
            while (reader.pos < varBindEnd && reader.readTag() == 0x30) {
                reader.readLength()
                if (reader.readTag() != 0x06) break
                val oid = reader.readOid(reader.readLength())
                val valueTag = reader.readTag()
                val valueLen = reader.readLength()
                val value = when (valueTag) {
                    0x02 -> SnmpValue.IntegerVal(reader.readSignedInt(valueLen))
                    0x04 -> SnmpValue.OctetStringVal(reader.readBytes(valueLen).toString(Charsets.UTF_8))
                    0x06 -> SnmpValue.OidVal(reader.readOid(valueLen))
                    0x43 -> SnmpValue.TimeTicksVal(reader.readUnsignedInt(valueLen))
                    // Counter32, Gauge32 and Counter64 values are all read unsigned into one
                    // CounterVal.
                    0x41, 0x42, 0x46 -> SnmpValue.CounterVal(reader.readUnsignedInt(valueLen))
                    0x80, 0x81, 0x82 -> {
                        reader.readBytes(valueLen)
                        SnmpValue.NoSuchObject
                    }
                    0x05 -> {
                        reader.readBytes(valueLen)
                        SnmpValue.NullVal
                    }
                    else -> {
                        // Unknown types are skipped by their length so the next varbind starts at
                        // the right position.
                        reader.readBytes(valueLen)
                        SnmpValue.NullVal
                    }
                }
                varBinds.add(SnmpVarBind(oid, value))
            }

            SnmpResponse.Success(varBinds, latencyMs)
        } catch (e: Exception) {
            SnmpResponse.Error(-5, "SNMP decode error: ${e.message}")
        }
    }

    /**
     * limit is the number of valid bytes; readBytes stops at it, but readTag and readLength index
     * data directly and can read beyond it up to the array end.
     */
    private class BerReader(private val data: ByteArray, private val limit: Int) {
        var pos = 0

        fun hasNext(): Boolean = pos < limit

        fun readTag(): Int = data[pos++].toInt() and 0xFF

        /**
         * In the long form the low 7 bits count the length bytes: 82 01 2C reads as 300, and 0x80
         * reads as 0.
         */
        fun readLength(): Int {
            val first = data[pos++].toInt() and 0xFF
            if (first < 128) return first
            val octets = first and 0x7F
            var length = 0
            repeat(octets) {
                length = (length shl 8) or (data[pos++].toInt() and 0xFF)
            }
            return length
        }

        fun readBytes(len: Int): ByteArray {
            val end = (pos + len).coerceAtMost(limit)
            val out = data.copyOfRange(pos, end)
            pos = end
            return out
        }

        fun readSignedInt(len: Int): Long {
            val chunk = readBytes(len)
            if (chunk.isEmpty()) return 0
            // Starting from -1 sign-extends a negative value: FF 38 gives -200, and an empty chunk
            // gives 0.
            var value = if ((chunk[0].toInt() and 0x80) != 0) -1L else 0L
            for (b in chunk) {
                value = (value shl 8) or (b.toLong() and 0xFF)
            }
            return value
        }

        fun readUnsignedInt(len: Int): Long {
            val chunk = readBytes(len)
            var value = 0L
            for (b in chunk) {
                value = (value shl 8) or (b.toLong() and 0xFF)
            }
            return value
        }

        /**
         * The first byte is split back into two arcs, so 0x2B gives "1.3", and 82 2C decodes to
         * the arc 300; the result has no leading dot.
         */
        fun readOid(len: Int): String {
            val chunk = readBytes(len)
            if (chunk.isEmpty()) return ""
            val parts = StringBuilder()
            val first = chunk[0].toInt() and 0xFF
            parts.append(first / 40).append('.').append(first % 40)
            var i = 1
            while (i < chunk.size) {
                var value = 0L
                // base-128 arc; stops at the end of the data even if the continuation bit is set
                do {
                    val b = chunk[i++]
                    value = (value shl 7) or (b.toLong() and 0x7F)
                } while ((b.toInt() and 0x80) != 0 && i < chunk.size)
                parts.append('.').append(value)
            }
            return parts.toString()
        }
    }
}
