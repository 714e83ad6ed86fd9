/*
 * Keeps one PhoneNetwork per uid in a JSON file in no-backup storage and mirrors it in a
 * StateFlow. Load and update both run on the IO dispatcher under one mutex, so read-modify-write
 * cycles cannot interleave. Once state is filled, both calls use it instead of rereading the file.
 */
package com.example.data.local

import android.content.Context
import android.util.AtomicFile
import android.util.Base64
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One network, persisted to private app storage.
 */
class PhoneNetworkStore(context: Context, uid: String) {

    private val directory = File(context.noBackupFilesDir, "networks").apply { mkdirs() }
    /**
     * URL-safe Base64 without wrapping keeps any uid from adding slashes or newlines to the file
     * name.
     */
    private val networkFile = AtomicFile(File(directory, Base64.encodeToString(uid.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP) + ".json"))
    private val mutex = Mutex()

    val state = MutableStateFlow<PhoneNetwork?>(null)

    suspend fun load(): PhoneNetwork? = withContext(Dispatchers.IO) {
        mutex.withLock {
            state.value ?: try {
                val network = PhoneNetworkCodec.decode(networkFile.readFully())
                state.value = network
                network
            } catch (e: FileNotFoundException) {
                // Only a missing file counts as no network, and decode errors propagate.
                null
            }
        }
    }

    suspend fun update(transform: (PhoneNetwork?) -> PhoneNetwork): PhoneNetwork = withContext(Dispatchers.IO) {
        mutex.withLock {
            val current = state.value ?: try {
                PhoneNetworkCodec.decode(networkFile.readFully())
            } catch (e: FileNotFoundException) {
                null
            }
            val result = transform(current)
            // An unchanged result skips the disk write and leaves state as it was.
            if (result != current) {
                val encoded = PhoneNetworkCodec.encode(result)
                val out = networkFile.startWrite()
                try {
                    out.write(encoded)
                    networkFile.finishWrite(out)
                } catch (e: Exception) {
                    // Discards the partial write so the previous file survives, then rethrows
                    // before state is touched.
                    networkFile.failWrite(out)
                    throw e
                }
                state.value = result
            }
            result
        }
    }
}
