package com.example.backup

import java.nio.CharBuffer
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Arrays
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.experimental.xor

/**
 * Two backup envelopes share the `"FOPS"` magic:
 *
 * **Passphrase** (version 1, export): `magic(4) | version(1)=1 | salt(16) |
 * nonce(12) | AES-256-GCM ciphertext+tag`. The user's recovery passphrase is
 * stretched with PBKDF2-HMAC-SHA256 (600 000 iterations) into a 256-bit AES
 * key. The complete plaintext header (magic through salt and nonce) is bound to
 * the ciphertext as GCM additional authenticated data (AAD), so any header
 * change fails the tag.
 *
 * **Account key** (version 2, automatic cloud uploads):
 * `magic(4) | version(1)=2 | nonce(12) | AES-256-GCM ciphertext+tag`. No
 * passphrase exists, so the 256-bit key is the account-bound backup key
 * ([BackupAccountKey]). Magic, version and nonce are AAD.
 */
object BackupEncryption {
    /**
     * Magic plus version byte. Both envelopes are matched on the full 5-byte prefix, so only the
     * last byte tells them apart.
     */
    private val format = byteArrayOf(0x46, 0x4F, 0x50, 0x53, 0x01)
    private val keyedFormat = byteArrayOf(0x46, 0x4F, 0x50, 0x53, 0x02)
    private const val SALT_LENGTH = 16
    private const val NONCE_LENGTH = 12
    const val KEY_LENGTH = 32
    private const val ITERATIONS = 600_000
    // Defensive upper bound for decoding hostile/corrupt inputs.
    const val MAX_FILE_BYTES = 64 * 1024 * 1024
    private val random = SecureRandom()

    /**
     * Inputs shorter than the 5-byte prefix are never keyed.
     */
    fun isKeyed(data: ByteArray): Boolean =
        data.size >= keyedFormat.size &&
            data.copyOfRange(0, keyedFormat.size).contentEquals(keyedFormat)

    /** Encrypts [plain] with the account's backup key (version-2 envelope). */
    fun encryptWithKey(plain: ByteArray, key: ByteArray): ByteArray {
        require(key.size == KEY_LENGTH) { "Invalid backup key." }
        // The account key is long-lived and reused, so every encryption draws a new random nonce.
        val nonce = ByteArray(NONCE_LENGTH).also(random::nextBytes)
        val header = keyedFormat + nonce
        // Output must stay within MAX_FILE_BYTES, so the limit leaves room for the 17-byte header
        // and 16-byte tag. That caps plaintext at 67,108,864 − 16 − 17 = 67,108,831 bytes, so
        // every envelope made here passes the decrypt size check.
        require(plain.size <= (MAX_FILE_BYTES - 16) - header.size) {
            "This network exceeds the backup size limit."
        }
        return header + keyed(Cipher.ENCRYPT_MODE, key, header).doFinal(plain)
    }

    /** Decrypts a version-2 envelope; rejects other versions and bad tags. */
    fun decryptWithKey(data: ByteArray, key: ByteArray): ByteArray {
        require(key.size == KEY_LENGTH) { "Invalid backup key." }
        // 33 = 5-byte prefix + 12-byte nonce + 16-byte tag, the size of an envelope with empty
        // plaintext.
        require(data.size in (keyedFormat.size + 28)..MAX_FILE_BYTES && isKeyed(data)) {
            "Unsupported or damaged backup."
        }
        val header = data.copyOfRange(0, keyedFormat.size + NONCE_LENGTH)
        try {
            return keyed(Cipher.DECRYPT_MODE, key, header)
                .doFinal(data, header.size, data.size - header.size)
        } catch (error: AEADBadTagException) {
            // GCM cannot tell a wrong key from altered bytes, so one message covers both.
            throw IllegalArgumentException("This backup belongs to another account or is damaged.")
        }
    }

    private fun keyed(mode: Int, key: ByteArray, header: ByteArray): Cipher {
        // The nonce is everything after the 5-byte prefix, so header must be exactly prefix +
        // nonce.
        val nonce = header.copyOfRange(keyedFormat.size, header.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag matches the 16 bytes reserved in every size check.
        cipher.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(header)
        return cipher
    }

    fun encrypt(plain: ByteArray, passphrase: CharArray): ByteArray {
        require(passphrase.size >= 12) {
            "Use a recovery passphrase with at least 12 characters."
        }
        // A new salt per export means the same passphrase yields a different AES key for each
        // file.
        val salt = ByteArray(SALT_LENGTH).also(random::nextBytes)
        val nonce = ByteArray(NONCE_LENGTH).also(random::nextBytes)
        val header = format + salt + nonce
        // Header here is 33 bytes: 67,108,864 − 16 − 33 = 67,108,815 plaintext bytes at most.
        require(plain.size <= (MAX_FILE_BYTES - 16) - header.size) {
            "This network exceeds the backup size limit."
        }
        val ciphertext = cipher(Cipher.ENCRYPT_MODE, passphrase, salt, nonce, header).doFinal(plain)
        return header + ciphertext
    }

    fun decrypt(data: ByteArray, passphrase: CharArray): ByteArray {
        val headerLength = format.size + SALT_LENGTH + NONCE_LENGTH
        // 49 = 33-byte header + 16-byte tag.
        require(data.size in (headerLength + 16)..MAX_FILE_BYTES &&
            Arrays.equals(data.copyOfRange(0, format.size), format)
        ) { "Unsupported or damaged BS Network Manager backup." }
        val salt = data.copyOfRange(format.size, format.size + SALT_LENGTH)
        val nonce = data.copyOfRange(format.size + SALT_LENGTH, headerLength)
        val header = data.copyOfRange(0, headerLength)
        try {
            return cipher(Cipher.DECRYPT_MODE, passphrase, salt, nonce, header)
                .doFinal(data, headerLength, data.size - headerLength)
        } catch (error: AEADBadTagException) {
            throw IllegalArgumentException("The recovery passphrase is incorrect or the backup is damaged.")
        }
    }

    private fun cipher(mode: Int, password: CharArray, salt: ByteArray, nonce: ByteArray, header: ByteArray): Cipher {
        val key = deriveKey(password, salt)
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            cipher.updateAAD(header)
            return cipher
        } finally {
            // SecretKeySpec keeps its own copy of the key bytes, so zeroing the derived array
            // leaves the initialised cipher usable.
            key.fill(0)
        }
    }

    internal fun deriveKey(password: CharArray, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(password, salt, ITERATIONS, KEY_LENGTH * 8)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } catch (error: NoSuchAlgorithmException) {
            pbkdf2Sha256(password, salt, ITERATIONS)
        } finally {
            // This clears only the spec's copy of the password; the caller's array is untouched.
            spec.clearPassword()
        }
    }

    // Fallback PBKDF2-HMAC-SHA256 (a single 32-byte block) for when the
    // `SecretKeyFactory` service is unavailable. The UTF-8 password bytes are
    // copied directly from the streamed char buffer and cleared immediately after
    // keying the HMAC, without materialising a `String`.
    internal fun pbkdf2Sha256(password: CharArray, salt: ByteArray, iterations: Int): ByteArray {
        // Encoding through a CharBuffer avoids creating an immutable String holding the
        // passphrase.
        val buffer = Charsets.UTF_8.encode(CharBuffer.wrap(password))
        val passwordBytes = ByteArray(buffer.remaining())
        buffer.get(passwordBytes)
        val mac = Mac.getInstance("HmacSHA256")
        try {
            mac.init(SecretKeySpec(passwordBytes, "HmacSHA256"))
        } finally {
            passwordBytes.fill(0)
        }
        mac.update(salt)
        // Block index 1 as a big-endian 32-bit integer. One block suffices because HMAC-SHA256
        // output is exactly KEY_LENGTH bytes.
        mac.update(byteArrayOf(0, 0, 0, 1))
        var u = mac.doFinal()
        val derived = u.copyOf()
        // U1 is already in derived, hence iterations − 1 further rounds (599,999 for ITERATIONS).
        repeat(iterations - 1) {
            u = mac.doFinal(u)
            for (i in derived.indices) derived[i] = derived[i] xor u[i]
        }
        u.fill(0)
        return derived
    }
}
