package com.example.licence

import android.util.Base64
import com.google.crypto.tink.subtle.Ed25519Verify
import java.security.GeneralSecurityException
import java.util.Locale
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Verifies this app's licence tokens. A licence is an Ed25519 signature over a
 * JSON payload, checked against a given public key.
 *
 * Token shape: `base64url(payloadJson) "." base64url(sig64)`. Decode, verify the
 * signature, parse claims, then confirm `claims.purpose == "app-account"`,
 * `claims.app_key == this app` and that the account matches: the phone number when
 * the token carries one, otherwise the email.
 */
object LicenceToken {

    /** Identifies this app in the token's claims. */
    const val APP_KEY = "bsnm"

    private const val PURPOSE = "app-account"

    /**
     * The account an email-bound key is checked against: lower-case and trimmed.
     */
    fun normaliseEmail(email: String): String = email.trim().lowercase(Locale.ROOT)

    /**
     * Returns the claims when the token is authentic and well-formed, or null.
     * Never throws: any failure (bad base64, bad sig, bad JSON) is a null.
     */
    fun verify(token: String, publicKey: ByteArray): LicenceClaims? {
        val parts = token.trim().split('.')
        // Ed25519 public keys are 32 bytes. An empty key, which publicKey returns on bad input,
        // fails here, so every token is rejected before any decoding.
        if (parts.size != 2 || publicKey.size != 32) return null
        val payload = decode(parts[0]) ?: return null
        val sig = decode(parts[1]) ?: return null
        // An Ed25519 signature is always 64 bytes, so any other length is refused before it
        // reaches the verifier.
        if (sig.size != 64) return null
        try {
            // Tink reports a bad signature by throwing rather than returning false, so the catch
            // is the rejection path.
            Ed25519Verify(publicKey).verify(sig, payload)
        } catch (_: GeneralSecurityException) {
            return null
        }
        // The JSON is parsed only after the signature holds. Missing fields read as empty or 0, so
        // they fail ours or usable later instead of throwing here.
        return runCatching {
            val o = JSONObject(String(payload, Charsets.UTF_8))
            LicenceClaims(
                purpose = o.optString("purpose"),
                appKey = o.optString("app_key"),
                email = o.optString("email"),
                status = o.optString("status"),
                issuedAt = o.optLong("issued_at"),
                expiresAt = o.optLong("expires_at"),
                graceDays = o.optInt("grace_days", 0),
                phone = o.optString("phone"),
                trialEndsAt = o.optLong("trial_ends_at", 0),
            )
        }.getOrNull()
    }

    /**
     * True when the token lets the app run for [account] right now: the token is
     * ours, and either the status is active and now is before expiry plus the grace
     * days (clamped to 0..365), or the status is trial and now is before the earlier
     * of [LicenceClaims.trialEndsAt] and [LicenceClaims.expiresAt]. A paid token
     * never reads [LicenceClaims.trialEndsAt].
     */
    fun usable(claims: LicenceClaims, account: String, nowSeconds: Long): Boolean {
        if (!ours(claims, account)) return false
        // Example: expiresAt 1000000 with graceDays 3 stays usable until 1259200, which is 3 ×
        // 86400 seconds later.
        return when (claims.status) {
            "active" -> nowSeconds < claims.expiresAt + claims.graceDays.coerceIn(0, 365) * 86400L
            "trial" -> claims.trialEndsAt > 0 && nowSeconds < minOf(claims.expiresAt, claims.trialEndsAt)
            else -> false
        }
    }

    /**
     * True when this token is our trial and its trial end has passed, so the screen
     * can tell an ended trial from no licence at all.
     */
    fun trialOver(claims: LicenceClaims, account: String, nowSeconds: Long): Boolean {
        if (!claims.isTrial || !ours(claims, account)) return false
        // A trialEndsAt of 0 never counts as over. An end equal to now counts as over, which
        // matches the strict "<" in usable.
        return claims.trialEndsAt in 1..nowSeconds
    }

    private fun ours(claims: LicenceClaims, account: String): Boolean {
        val matches = if (claims.phone.isNotEmpty()) {
            // The account is only trimmed here, so it must already be in the same canonical form
            // as the token's phone.
            claims.phone == account.trim()
        } else {
            // A token without a phone: still ours, but only for the email it was
            // issued to.
            claims.email.isNotEmpty() && claims.email == normaliseEmail(account)
        }
        // The purpose and app key are checked on both paths, so a matching account alone never
        // makes a token ours.
        return claims.purpose == PURPOSE && claims.appKey == APP_KEY && matches
    }

    /** Parses the base64 Ed25519 public key (empty -> nothing verifies). */
    fun publicKey(base64: String): ByteArray =
        runCatching { Base64.decode(base64.trim(), Base64.DEFAULT) }.getOrDefault(ByteArray(0))

    private fun decode(part: String): ByteArray? =
        runCatching { Base64.decode(part, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }.getOrNull()
}
