// Stand-in for the SNMP v2c agent of a network device (a Huawei OLT, an IF-MIB switch): a plain UDP
// agent on a loopback port that answers GET, GETNEXT and GETBULK from the OID table a run gives it.
// A request with another community is dropped unanswered, as a v2c agent does.
package com.example.devices

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import java.util.concurrent.ConcurrentSkipListMap

class SnmpAgentStandIn(private val community: String, table: Map<String, Value> = emptyMap()) : AutoCloseable {
    sealed class Value(val tag: Int) {
        class Integer(val value: Long) : Value(0x02)
        class OctetString(val value: String) : Value(0x04)
        class Counter32(val value: Long) : Value(0x41)
        class Gauge32(val value: Long) : Value(0x42)
        class TimeTicks(val value: Long) : Value(0x43)
    }

    /** The agent's view, ordered by OID arcs as GETNEXT walks it. */
    private val view = ConcurrentSkipListMap<List<Long>, Value>(::compareOids)
    private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
    val port: Int get() = socket.localPort

    init {
        table.forEach { (oid, value) -> put(oid, value) }
        Thread(::serve, "snmp-agent-stand-in").apply { isDaemon = true }.start()
    }

    fun put(oid: String, value: Value) {
        view[arcs(oid)] = value
    }

    fun remove(oid: String) {
        view.remove(arcs(oid))
    }

    override fun close() = socket.close()

    private fun serve() {
        val buffer = ByteArray(65_535)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (_: SocketException) {
                return
            }
            val reply = runCatching { answer(buffer.copyOf(packet.length)) }.getOrNull() ?: continue
            runCatching { socket.send(DatagramPacket(reply, reply.size, packet.socketAddress)) }
        }
    }

    private fun answer(request: ByteArray): ByteArray? {
        val message = Reader(request).apply { expect(0x30); length() }
        message.expect(0x02)
        val version = message.integer(message.length())
        message.expect(0x04)
        val offered = String(message.bytes(message.length()), Charsets.UTF_8)
        if (offered != community) return null
        val pduTag = message.tag()
        message.length()
        message.expect(0x02)
        val requestId = message.integer(message.length())
        message.expect(0x02)
        val nonRepeaters = message.integer(message.length()).toInt()
        message.expect(0x02)
        val maxRepetitions = message.integer(message.length()).toInt()
        message.expect(0x30)
        val end = message.length() + message.pos
        val asked = mutableListOf<List<Long>>()
        while (message.pos < end) {
            message.expect(0x30)
            message.length()
            message.expect(0x06)
            asked += message.oid(message.length())
            message.tag()
            message.bytes(message.length())
        }
        // Only GET (0xA0), GETNEXT (0xA1) and GETBULK (0xA5) are answered here. A SET or any other
        // PDU is dropped unanswered, while a real agent answers a SET, if only with an error
        // status.
        val answers: List<Pair<List<Long>, ByteArray>> = when (pduTag) {
            // A missing OID always gets noSuchObject (0x80) here. A real agent gives
            // noSuchInstance (0x81) when the object exists but not the instance asked, such as an
            // IF-MIB column at an absent index.
            0xA0 -> asked.map { oid -> oid to (view[oid]?.let(::encodeValue) ?: tlv(0x80, ByteArray(0))) }
            0xA1 -> asked.map(::next)
            0xA5 -> {
                val single = asked.take(nonRepeaters.coerceAtLeast(0)).map(::next)
                val cursors = asked.drop(nonRepeaters.coerceAtLeast(0)).toMutableList()
                val repeated = mutableListOf<Pair<List<Long>, ByteArray>>()
                repeat(maxRepetitions.coerceIn(0, 64)) {
                    cursors.indices.forEach { i ->
                        val found = next(cursors[i])
                        repeated += found
                        cursors[i] = found.first
                    }
                }
                single + repeated
            }
            else -> return null
        }
        val binds = ByteArrayOutputStream()
        answers.forEach { (oid, value) -> binds.write(tlv(0x30, encodeOid(oid) + value)) }
        val pdu = integer(requestId) + integer(0) + integer(0) + tlv(0x30, binds.toByteArray())
        return tlv(0x30, integer(version) + tlv(0x04, community.toByteArray(Charsets.UTF_8)) + tlv(0xA2, pdu))
    }

    /** The next OID in the view, or endOfMibView on the asked OID past the last one. */
    private fun next(oid: List<Long>): Pair<List<Long>, ByteArray> =
        view.higherEntry(oid)?.let { it.key to encodeValue(it.value) } ?: (oid to tlv(0x82, ByteArray(0)))

    private class Reader(private val data: ByteArray) {
        var pos = 0
        fun tag(): Int = data[pos++].toInt() and 0xFF
        fun expect(tag: Int) = check(tag() == tag) { "Unexpected BER tag" }
        fun length(): Int {
            val first = data[pos++].toInt() and 0xFF
            if (first < 0x80) return first
            var length = 0
            repeat(first and 0x7F) { length = (length shl 8) or (data[pos++].toInt() and 0xFF) }
            return length
        }
        fun bytes(count: Int): ByteArray = data.copyOfRange(pos, pos + count).also { pos += count }
        fun integer(count: Int): Long {
            val chunk = bytes(count)
            var value = if (chunk.isNotEmpty() && chunk[0] < 0) -1L else 0L
            chunk.forEach { value = (value shl 8) or (it.toLong() and 0xFF) }
            return value
        }
        fun oid(count: Int): List<Long> {
            val chunk = bytes(count)
            val first = chunk[0].toInt() and 0xFF
            // The first byte is always split as first/40 and first%40, so 120 reads as 3.0 here,
            // where BER means 2.40.
            val arcs = mutableListOf(first / 40L, first % 40L)
            var value = 0L
            for (i in 1 until chunk.size) {
                value = (value shl 7) or (chunk[i].toLong() and 0x7F)
                if (chunk[i].toInt() and 0x80 == 0) {
                    arcs += value
                    value = 0
                }
            }
            return arcs
        }
    }

    companion object {
        private fun arcs(oid: String): List<Long> = oid.trim().removePrefix(".").split('.').map(String::toLong)

        private fun compareOids(a: List<Long>, b: List<Long>): Int {
            for (i in 0 until minOf(a.size, b.size)) {
                val order = a[i].compareTo(b[i])
                if (order != 0) return order
            }
            return a.size.compareTo(b.size)
        }

        private fun tlv(tag: Int, content: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(tag)
            val size = content.size
            when {
                size < 0x80 -> out.write(size)
                size < 0x100 -> { out.write(0x81); out.write(size) }
                else -> { out.write(0x82); out.write(size shr 8); out.write(size and 0xFF) }
            }
            out.write(content)
            return out.toByteArray()
        }

        /** Two's complement in the fewest octets. */
        private fun signed(value: Long): ByteArray {
            val bytes = ArrayDeque<Byte>()
            var rest = value
            do {
                bytes.addFirst((rest and 0xFF).toByte())
                rest = rest shr 8
            } while (!(rest == 0L && bytes.first() >= 0) && !(rest == -1L && bytes.first() < 0))
            return bytes.toByteArray()
        }

        private fun integer(value: Long) = tlv(0x02, signed(value))

        private fun encodeValue(value: Value): ByteArray = when (value) {
            is Value.Integer -> tlv(value.tag, signed(value.value))
            is Value.OctetString -> tlv(value.tag, value.value.toByteArray(Charsets.UTF_8))
            is Value.Counter32 -> tlv(value.tag, signed(value.value and 0xFFFF_FFFFL))
            is Value.Gauge32 -> tlv(value.tag, signed(value.value and 0xFFFF_FFFFL))
            is Value.TimeTicks -> tlv(value.tag, signed(value.value and 0xFFFF_FFFFL))
        }

        private fun encodeOid(arcs: List<Long>): ByteArray {
            val out = ByteArrayOutputStream()
            // 40*first+second goes out as one byte even past 127, whereas BER writes it in
            // base-128 groups as it does the later arcs.
            out.write((arcs[0] * 40 + arcs[1]).toInt())
            arcs.drop(2).forEach { arc ->
                val groups = ArrayDeque<Int>()
                var rest = arc
                groups.addFirst((rest and 0x7F).toInt())
                rest = rest shr 7
                while (rest > 0) {
                    groups.addFirst(((rest and 0x7F) or 0x80).toInt())
                    rest = rest shr 7
                }
                groups.forEach(out::write)
            }
            return tlv(0x06, out.toByteArray())
        }
    }
}
