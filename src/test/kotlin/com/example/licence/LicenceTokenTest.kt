/*
 * Tests LicenceToken's checks on LicenceClaims and its signature verification. The claims helper
 * fills purpose and app key with the values usable accepts. Each case therefore changes one field
 * and shows which rule rejects it: account binding, app key, purpose, expiry plus grace, or trial
 * end. verify is exercised with a fresh Ed25519 key pair and a token of two URL-safe Base64 parts,
 * payload and signature, joined by a dot.
 */
package com.example.licence

import android.util.Base64
import com.google.crypto.tink.subtle.Ed25519Sign
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenceTokenTest {
    /**
     * Seconds in a day; expiresAt and the times passed to usable share this unit, so grace is
     * added in seconds.
     */
    private val day = 86_400L

    /**
     * Positional order follows LicenceClaims: purpose, app key, email, status, a field set to 0,
     * expiry, grace days, phone, trial end.
     */
    private fun claims(status: String, expiresAt: Long, graceDays: Int = 0, trialEndsAt: Long = 0, email: String = "noc@isp.example", phone: String = "") =
        LicenceClaims("app-account", LicenceToken.APP_KEY, email, status, 0, expiresAt, graceDays, phone, trialEndsAt)

    @Test
    fun activeTokenIsUsableUntilExpiryPlusClampedGraceForItsOwnAccountOnly() {
        val active = claims("active", expiresAt = 1_000_000, graceDays = 3)
        // The account is trimmed and matched regardless of case, and the token holds until one
        // second before expiresAt plus three days of grace.
        assertTrue(LicenceToken.usable(active, " NOC@isp.example ", 1_000_000 + 3 * day - 1))
        // The bound is exclusive: at exactly expiry plus grace the token is no longer usable.
        assertFalse(LicenceToken.usable(active, "noc@isp.example", 1_000_000 + 3 * day))
        assertFalse(LicenceToken.usable(active, "other@isp.example", 1))
        assertFalse(LicenceToken.usable(active.copy(appKey = "other"), "noc@isp.example", 1))
        assertFalse(LicenceToken.usable(active.copy(purpose = "other"), "noc@isp.example", 1))
        // Grace above a year counts as a year.
        val longGrace = claims("active", expiresAt = 0, graceDays = 9999)
        // With expiry at 0 and grace capped at a year, validity ends at 365 days, so this instant
        // is already past it; uncapped, 9999 days would still cover it.
        assertFalse(LicenceToken.usable(longGrace, "noc@isp.example", 365 * day))
        // A token with a phone is bound to that number, not to the email.
        val phone = claims("active", expiresAt = 10, email = "", phone = "+8801712345678")
        assertTrue(LicenceToken.usable(phone, "+8801712345678", 1))
        assertFalse(LicenceToken.usable(phone, "noc@isp.example", 1))
    }

    @Test
    fun trialIsUsableUntilTheEarlierEndAndThenOver() {
        // Trial end comes before expiry here, so the earlier bound, 1 000, decides.
        val trial = claims("trial", expiresAt = 2_000, trialEndsAt = 1_000)
        assertTrue(LicenceToken.usable(trial, "noc@isp.example", 999))
        assertFalse(LicenceToken.trialOver(trial, "noc@isp.example", 999))
        assertFalse(LicenceToken.usable(trial, "noc@isp.example", 1_000))
        assertTrue(LicenceToken.trialOver(trial, "noc@isp.example", 1_000))
        // Now expiry at 500 is the earlier bound, so 600 is past it although the trial end at 1
        // 000 is not.
        assertFalse(LicenceToken.usable(trial.copy(expiresAt = 500), "noc@isp.example", 600))
        // No trial end means no trial, and never an ended one.
        assertFalse(LicenceToken.usable(trial.copy(trialEndsAt = 0), "noc@isp.example", 1))
        assertFalse(LicenceToken.trialOver(trial.copy(trialEndsAt = 0), "noc@isp.example", 5_000))
        // Grace days never stretch a trial.
        assertFalse(LicenceToken.usable(trial.copy(graceDays = 30), "noc@isp.example", 1_000))
    }

    @Test
    fun verifyReadsOnlyTokensSignedByTheGivenKey() {
        // A key pair made here, for this check only: the keeper's key is not this one.
        val pair = Ed25519Sign.KeyPair.newKeyPair()
        // The signature covers these exact bytes, so any change to them must make verify return
        // null, as the last assertion shows.
        val payload = """{"purpose":"app-account","app_key":"bsnm","email":"noc@isp.example","status":"active","expires_at":10}""".toByteArray()
        // One encoding for both parts: URL-safe, no padding, no line wraps.
        fun part(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val token = part(payload) + "." + part(Ed25519Sign(pair.privateKey).sign(payload))

        assertEquals("noc@isp.example", LicenceToken.verify(token, pair.publicKey)?.email)
        // A public key from another pair does not match the signer, so verify yields null instead
        // of claims.
        assertNull(LicenceToken.verify(token, Ed25519Sign.KeyPair.newKeyPair().publicKey))
        // Byte 2 of the payload is overwritten and re-encoded while the original signature is kept
        // after the dot, so payload and signature no longer match.
        assertNull(LicenceToken.verify(part(payload.copyOf().also { it[2] = 'Q'.code.toByte() }) + token.substring(token.indexOf('.')), pair.publicKey))
    }
}
