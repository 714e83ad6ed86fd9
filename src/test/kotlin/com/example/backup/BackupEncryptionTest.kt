package com.example.backup

import com.example.standin.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackupEncryptionTest {
    private val plain = "{\"assets\":[]}".toByteArray()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun accountKeyBackupOpensWithTheSameAccountsKeyOnAFreshPhone() = runBlocking<Unit> {
        val preferences = DriveBackupPreferences(RuntimeEnvironment.getApplication(), "uid-backup")
        // A new BackupAccountKey with the same uid and preferences must give back the same bytes,
        // which the first decrypt below relies on.
        val key = BackupAccountKey("uid-backup", preferences).key()
        val encrypted = BackupEncryption.encryptWithKey(plain, key)
        // The screen wipes the key it gets; the cached one must stay intact.
        key.fill(0)
        assertArrayEquals(plain, BackupEncryption.decryptWithKey(encrypted, BackupAccountKey("uid-backup", preferences).key()))

        // A phone without the cached key picks up the account's stored key.
        preferences.forget()
        assertArrayEquals(plain, BackupEncryption.decryptWithKey(encrypted, BackupAccountKey("uid-backup", preferences).key()))
        // Another account never opens it.
        val other = BackupAccountKey("uid-other", DriveBackupPreferences(RuntimeEnvironment.getApplication(), "uid-other")).key()
        // A wrong key must fail with IllegalArgumentException rather than return other bytes.
        assertThrows(IllegalArgumentException::class.java) { BackupEncryption.decryptWithKey(encrypted, other) }
    }

    @Test
    fun passphraseBackupOpensOnlyWithItsPassphrase() {
        // The passphrase goes in as a CharArray; a one-word change must be refused with the same
        // exception as a wrong account key.
        val encrypted = BackupEncryption.encrypt(plain, "correct horse battery".toCharArray())
        assertArrayEquals(plain, BackupEncryption.decrypt(encrypted, "correct horse battery".toCharArray()))
        assertThrows(IllegalArgumentException::class.java) {
            BackupEncryption.decrypt(encrypted, "wrong horse battery".toCharArray())
        }
    }
}
