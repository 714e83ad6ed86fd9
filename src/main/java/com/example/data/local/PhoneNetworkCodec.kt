/*
 * Turns a PhoneNetwork into UTF-8 JSON bytes and back through one Moshi adapter, writing Firebase
 * Timestamps as text.
 */
package com.example.data.local

import com.google.firebase.Timestamp
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

object PhoneNetworkCodec {
    /**
     * TimestampCodec is registered ahead of the reflective Kotlin factory, so Timestamp fields
     * take the string form.
     */
    private val adapter: JsonAdapter<PhoneNetwork> = Moshi.Builder()
        .add(TimestampCodec)
        .addLast(KotlinJsonAdapterFactory())
        .build()
        .adapter(PhoneNetwork::class.java)

    fun encode(network: PhoneNetwork): ByteArray = adapter.toJson(network).toByteArray(Charsets.UTF_8)

    /**
     * A JSON null literal makes fromJson return null, which is reported as
     * IllegalArgumentException.
     */
    fun decode(bytes: ByteArray): PhoneNetwork =
        adapter.fromJson(bytes.toString(Charsets.UTF_8))
            ?: throw IllegalArgumentException("Invalid FiberOps network data")

    // Timestamps are stored as "seconds:nanoseconds".
    private object TimestampCodec {
        @ToJson
        fun encode(value: Timestamp): String = "${value.seconds}:${value.nanoseconds}"

        @FromJson
        fun decode(value: String): Timestamp {
            // limit = 2 splits only at the first colon, so "12:500" gives seconds 12 and
            // nanoseconds 500.
            val parts = value.split(':', limit = 2)
            // Input with no colon leaves one part, so parts[1] throws.
            return Timestamp(parts[0].toLong(), parts[1].toInt())
        }
    }
}
