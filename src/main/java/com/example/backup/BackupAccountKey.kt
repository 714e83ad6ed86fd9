package com.example.backup

import android.util.Base64
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.security.SecureRandom
import kotlinx.coroutines.tasks.await

/**
 * The account-bound encryption key for automatic (unattended) cloud backups.
 *
 * Generated once per Firebase Auth account with SECURE-RANDOM key material
 * (never derived from the UID, which is not a secret) and stored at
 * `/backupKeys/{uid}`:
 * - new devices and restores pick up the SAME key automatically after sign-in;
 * - creation is transactional (create-if-absent), so two devices racing to
 *   create the first key converge on one.
 *
 * A NEW account never inherits another account's key — only the account's own
 * document is ever read. [Remote] is the tiny seam to the store; the decisions
 * (cache-first, validation, convergence) live here.
 */
class BackupAccountKey(
    private val uid: String,
    private val cache: Cache,
    private val remote: Remote = FirestoreRemote(),
) {
    /** The local (encrypted) key cache — survives offline launches. */
    interface Cache {
        fun accountKey(): ByteArray?
        fun rememberAccountKey(key: ByteArray)
    }

    /** The `/backupKeys/{uid}` remote seam (Firestore in production). */
    interface Remote {
        /** The stored key, or null when the account has no key yet. */
        suspend fun get(uid: String): String?

        /**
         * Create-if-absent, transactionally: stores [key] only when the
         * account has none. Returns true when this call created it, false
         * when a key already existed.
         */
        suspend fun createIfAbsent(uid: String, key: String): Boolean
    }

    suspend fun key(): ByteArray {
        // A cache that throws, or holds a key of the wrong length, counts as empty rather than
        // fatal. The account's remote copy then decides.
        runCatching { cache.accountKey() }.getOrNull()?.let { cached ->
            if (cached.size == BackupEncryption.KEY_LENGTH) return cached
        }
        // Nothing usable in the local cache (fresh install/device): pick up
        // the account's existing key, or create the first one.
        var encoded = remote.get(uid)
        if (encoded == null) {
            // A fresh key is 32 random bytes. Without wrapping, Base64 stores it as one
            // 44-character line.
            val fresh = ByteArray(BackupEncryption.KEY_LENGTH)
            SecureRandom().nextBytes(fresh)
            encoded = Base64.encodeToString(fresh, Base64.NO_WRAP)
            // Create-if-absent: a racing device's key is adopted instead of
            // overwritten (which would make the very first backups
            // undecryptable).
            if (!remote.createIfAbsent(uid, encoded)) {
                // This device lost the race, so the winner's key is adopted. A null here ends in
                // an error rather than a second generated key.
                encoded = remote.get(uid) ?: error("Could not read the backup key.")
            }
        }
        // A key that fails to decode, or has the wrong length, is reported and never replaced.
        // Replacing it would strand every backup already made with it.
        val key = runCatching { Base64.decode(encoded, Base64.NO_WRAP) }.getOrNull()
        if (key == null || key.size != BackupEncryption.KEY_LENGTH) {
            error("The backup key in your account is damaged.")
        }
        // Best effort: a cache that cannot be written still yields the key for
        // this run (it will be re-read remotely next time).
        runCatching { cache.rememberAccountKey(key) }
        return key
    }

    /** Production remote: `/backupKeys/{uid}` in the project's Firestore. */
    private class FirestoreRemote : Remote {
        private fun doc(uid: String) =
            FirebaseFirestore.getInstance().collection("backupKeys").document(uid)

        /**
         * A missing document and a document without a string "key" field both read as null.
         */
        override suspend fun get(uid: String): String? =
            doc(uid).get().await().takeIf { it.exists() }?.getString("key")

        override suspend fun createIfAbsent(uid: String, key: String): Boolean {
            val ref = doc(uid)
            // The existence check and the write run in one transaction. Firestore reruns it if the
            // document changes meanwhile, so only one caller can see it absent and return true.
            return FirebaseFirestore.getInstance().runTransaction { tx ->
                if (tx.get(ref).exists()) {
                    false // the concurrent winner's key stands
                } else {
                    tx.set(
                        ref,
                        mapOf(
                            "key" to key,
                            "createdAt" to FieldValue.serverTimestamp(),
                        ),
                    )
                    true
                }
            }.await()
        }
    }
}
