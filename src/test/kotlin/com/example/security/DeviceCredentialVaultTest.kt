/*
 * Round-trips one device login through DeviceCredentialVault on the keystore that
 * AndroidKeyStoreStandIn.install sets up, which must run before the first vault is built. Writing
 * with one vault and reading with another shows the login is persisted and not just held in the
 * object. Deletion is then checked through all three read paths.
 */
package com.example.security

import com.example.standin.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceCredentialVaultTest {
    @Test
    fun savesReadsCountsAndDeletesADevicesLogin() {
        AndroidKeyStoreStandIn.install()
        val vault = DeviceCredentialVault(RuntimeEnvironment.getApplication())
        // The Telnet flag and direct port are set too, so the equality check below covers them as
        // well.
        val login = DeviceCredentials("olt-1", username = "admin", password = "s3cret", useOltTelnet = true, directPort = 2323)

        vault.saveCredentials(login)
        // A new vault on the same phone reads it back with the same keystore key.
        val reopened = DeviceCredentialVault(RuntimeEnvironment.getApplication())
        assertEquals(login, reopened.getCredentials("olt-1"))
        assertTrue(reopened.hasCredentials("olt-1"))
        assertEquals(1, reopened.storedDeviceCount())

        reopened.deleteCredentials("olt-1")
        assertNull(reopened.getCredentials("olt-1"))
        assertFalse(reopened.hasCredentials("olt-1"))
        assertEquals(0, reopened.storedDeviceCount())
    }
}
