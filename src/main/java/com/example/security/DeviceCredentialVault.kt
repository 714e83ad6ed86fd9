/*
 * Stores each device's credentials as an encrypted file in a private app directory, one file per
 * device. saveCredentials turns the fields into short-keyed JSON, encrypts it with AES-GCM under a
 * Keystore key that is created on first use, and writes the random IV and ciphertext as Base64 in
 * a JSON envelope, replacing the file atomically. getCredentials reverses these steps and returns
 * null if any step fails. Every lookup goes through safeFileName, so each device ID maps to one
 * sanitized file inside the vault directory.
 */
package com.example.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Base64
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Per-device credential vault with AES-256-GCM encryption backed by the Android Keystore.
 * Credentials are stored only in encrypted form; the master key is generated and held in
 * the Android Keystore.
 */
class DeviceCredentialVault(context: Context) {
    /**
     * Resolved from the application context, so the same directory is used whichever Context is
     * passed in.
     */
    private val vaultDir = File(context.applicationContext.filesDir, "device_vault")

    init {
        if (!vaultDir.exists()) {
            vaultDir.mkdirs()
        }
    }

    /**
     * Returns the existing key under KEY_ALIAS if there is one; otherwise generates a 256-bit AES
     * key that can only be used for GCM with no padding. The key material stays inside the
     * Keystore, and each save and read calls this method again.
     */
    private fun getOrCreateKey(): SecretKey {
        // The AndroidKeyStore must be loaded, with a null parameter, before it can be queried.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val keyGen = KeyGenerator.getInstance("AES", ANDROID_KEYSTORE)
        val builder = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
        // Generating the key also stores it under KEY_ALIAS, so later calls find it and reuse it.
        keyGen.init(builder.build())
        return keyGen.generateKey()
    }

    /** Sanitize deviceId to avoid path traversal; throws if the resolved path escapes vaultDir. */
    private fun safeFileName(deviceId: String): File {
        // Example: "olt-01/../x" becomes "olt-01____x". IDs that differ only in replaced
        // characters map to the same file.
        val safeId = deviceId.replace(Regex("[^a-zA-Z0-9_\\-]"), "_")
        val target = File(vaultDir, "$safeId.enc").canonicalFile
        // The trailing separator stops a sibling directory whose name starts with the vault's name
        // from passing the prefix check.
        val vaultCanonical = vaultDir.canonicalPath + File.separator
        require(target.path.startsWith(vaultCanonical)) { "Invalid device credential path" }
        return target
    }

    /**
     * deviceId is not written into the JSON; it only picks the file name, and getCredentials takes
     * it from its parameter.
     */
    fun saveCredentials(creds: DeviceCredentials) {
        val json = JSONObject().apply {
            put("u", creds.username)
            put("p", creds.password)
            put("c", creds.snmpCommunity)
            put("pin", creds.tlsCertificateSha256)
            put("httpsRest", creds.useHttpsRest)
            put("routerApi", creds.useRouterOsApi)
            put("oltTelnet", creds.useOltTelnet)
            // A null port removes the key, so on read optInt returns 0, which the range check
            // turns back into null.
            put("oltWebPort", creds.oltWebPort)
            put("vsol", creds.useVsolEponWeb)
            put("host", creds.directHost)
            put("port", creds.directPort)
            put("forwardHost", creds.forwardHost)
            put("forwardPort", creds.forwardPort)
        }
        val plainBytes = json.toString().toByteArray(Charsets.UTF_8)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is given, so the cipher generates a fresh random one on every save; it must be
        // read back from the cipher afterwards.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val iv = cipher.iv
        // The output is the ciphertext followed by the GCM authentication tag.
        val encrypted = cipher.doFinal(plainBytes)
        val envelope = JSONObject().apply {
            put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
            put("ct", Base64.encodeToString(encrypted, Base64.NO_WRAP))
        }
        val atomicFile = AtomicFile(safeFileName(creds.deviceId))
        val fos = atomicFile.startWrite()
        try {
            fos.write(envelope.toString().toByteArray(Charsets.UTF_8))
            // finishWrite replaces the old file only on success; failWrite discards the partial
            // write and leaves the previous file in place.
            atomicFile.finishWrite(fos)
        } catch (e: Exception) {
            atomicFile.failWrite(fos)
            throw e
        }
    }

    fun getCredentials(deviceId: String): DeviceCredentials? {
        // This call sits outside the try, so a rejected path throws instead of returning null.
        val file = safeFileName(deviceId)
        if (!file.exists()) return null
        return try {
            val bytes = AtomicFile(file).readFully()
            val envelope = JSONObject(String(bytes, Charsets.UTF_8))
            val iv = Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)
            val encrypted = Base64.decode(envelope.getString("ct"), Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The tag length must match the length used at encryption. A modified file or a
            // different key makes doFinal throw, which the catch turns into null.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
            val decrypted = cipher.doFinal(encrypted)
            val json = JSONObject(String(decrypted, Charsets.UTF_8))
            DeviceCredentials(
                deviceId = deviceId,
                username = json.optString("u", ""),
                password = json.optString("p", ""),
                snmpCommunity = json.optString("c", ""),
                tlsCertificateSha256 = json.optString("pin", ""),
                useHttpsRest = json.optBoolean("httpsRest"),
                useRouterOsApi = json.optBoolean("routerApi"),
                useOltTelnet = json.optBoolean("oltTelnet"),
                oltWebPort = json.optInt("oltWebPort").takeIf { it in 1..65_535 },
                useVsolEponWeb = json.optBoolean("vsol"),
                directHost = json.optString("host", ""),
                directPort = json.optInt("port").takeIf { it in 1..65_535 },
                forwardHost = json.optString("forwardHost", ""),
                forwardPort = json.optInt("forwardPort").takeIf { it in 1..65_535 },
            )
        } catch (e: Exception) {
            null // Corrupted or wrong key -> return null safely
        }
    }

    /**
     * Checks only that the file exists; a file that would fail to decrypt still returns true.
     */
    fun hasCredentials(deviceId: String): Boolean {
        return safeFileName(deviceId).exists()
    }

    /**
     * Does nothing when no file exists; the Keystore key is kept.
     */
    fun deleteCredentials(deviceId: String) {
        val file = safeFileName(deviceId)
        if (file.exists()) {
            file.delete()
        }
    }

    /** Number of devices holding secure credentials in the vault. */
    fun storedDeviceCount(): Int =
        (vaultDir.listFiles() ?: emptyArray()).count { it.extension == "enc" }

    /** Wipe every stored credential. Destructive. */
    fun clearAll() {
        // Deletes every file in the directory whatever its extension. The key remains, so later
        // saves reuse it.
        vaultDir.listFiles()?.forEach { it.delete() }
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "fiberops_device_vault_aes256"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_BITS = 128
    }
}
