package com.example.licence

import android.content.Context

import com.google.firebase.auth.FirebaseUser

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Keeps the app's licence: a signed token stored on this device and checked
 * offline, refreshed from the licence server, plus the checkout and PIN calls
 * made against the same server.
 */
class LicenceKeeper(
    context: Context,
    private val publicKey: ByteArray = LicenceToken.publicKey("bmfoMB3DLu9w9F0ihZMPCcT45ZmukHEgMsYQuSjYA6c="),
    private val serverUrl: String = System.getProperty(SERVER_URL_PROPERTY, "https://examplelabs.example/api/license/app-account"),
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 }
) {
    private val prefs = context.applicationContext.getSharedPreferences("direct_licence", Context.MODE_PRIVATE)
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /** The trusted "now" — the wall clock, never allowed to run backwards. */
    fun now(): Long {
        // Seconds since the epoch. If the clock is set back, the newest value seen is returned
        // instead. For example, with 1000 recorded and a clock reading 900, the result is 1000.
        val t = clock()
        val recorded = prefs.getLong("seen_s", 0)
        val newest = maxOf(t, recorded)
        // Writes only when time has moved forward, so repeated calls at the same second write
        // nothing.
        if (newest > recorded) prefs.edit().putLong("seen_s", newest).apply()
        return newest
    }

    /**
     * What this device already knows, checked offline. An account whose trial
     * is marked as ended on this phone is reported as such straight away.
     */
    fun stored(account: String): LicenceState {
        // The trial-ended mark is checked before the token, so a leftover trial token cannot
        // report a live trial.
        if (account.isNotBlank() && prefs.getString("trial_ended", null) == account) {
            return LicenceState.TrialEnded(TRIAL_ENDED, storedBuy())
        }
        // A missing or unverifiable token gives Checking rather than NotLicensed, leaving the
        // verdict to the server.
        val token = prefs.getString("token", null) ?: return LicenceState.Checking
        val claims = LicenceToken.verify(token, publicKey) ?: return LicenceState.Checking
        val trusted = now()
        return when {
            LicenceToken.usable(claims, account, trusted) -> {
                if (claims.isTrial) LicenceState.Trial(claims.trialEndsAt, storedBuy()) else LicenceState.Licensed
            }
            LicenceToken.trialOver(claims, account, trusted) -> {
                LicenceState.TrialEnded(TRIAL_ENDED, storedBuy())
            }
            else -> LicenceState.Checking
        }
    }

    /** The buy offer the server last sent, as stored on this device. */
    private fun storedBuy(): BuyOffer? = BuyOffer.fromJson(prefs.getString("buy", null))

    // A null offer keeps the previously stored one.
    private fun rememberBuy(offer: BuyOffer?) {
        if (offer != null) prefs.edit().putString("buy", offer.toJson()).apply()
    }

    /** Ask the server for this account's licence, asking for a trial where there is none. */
    suspend fun refresh(user: FirebaseUser): LicenceState {
        val account = accountOf(user)
        if (account.isBlank()) {
            return LicenceState.NotLicensed(
                "This account has no email address. Sign in with the Google account or the mobile number you used to buy the app."
            )
        }
        val idToken0 = idToken(user, false)
        var answer = ask(idToken0)
        // A rejected session is tried once more with a freshly issued ID token.
        if (answer == ServerAnswer.SessionRejected) answer = ask(idToken(user, true))

        return when (answer) {
            is ServerAnswer.Licensed -> {
                rememberBuy(answer.buy)
                val claims = LicenceToken.verify(answer.token, publicKey)
                // A server token that fails the signature check, or is not usable for this account
                // at this moment, is never stored. The stored state is used instead.
                if (claims == null || !LicenceToken.usable(claims, account, now())) fallback(account)
                else {
                    // The token is saved and the trial mark cleared in one edit, so the two never
                    // disagree.
                    prefs.edit()
                        .putString("token", answer.token)
                        .remove("trial_ended")
                        .apply()
                    // rememberBuy has already stored any new offer. The stored offer fills in when
                    // the server sent none.
                    if (claims.isTrial) LicenceState.Trial(claims.trialEndsAt, answer.buy ?: storedBuy()) else LicenceState.Licensed
                }
            }
            is ServerAnswer.Refused -> {
                rememberBuy(answer.buy)
                when (answer.reason) {
                    "trial_ended" -> {
                        // Dropping the token leaves only the mark, so offline checks report the
                        // ended trial for this account.
                        prefs.edit().remove("token").putString("trial_ended", account).apply()
                        LicenceState.TrialEnded(answer.message, answer.buy ?: storedBuy())
                    }
                    else -> {
                        // Clearing both makes later offline checks give Checking, which fallback
                        // turns into NeedsConnection.
                        prefs.edit().remove("token").remove("trial_ended").apply()
                        // Only the offer from this answer is passed on, never the stored one.
                        LicenceState.NotLicensed(answer.message, answer.buy)
                    }
                }
            }
            // An expired session after the retry is treated like no connection.
            ServerAnswer.SessionRejected, ServerAnswer.Unreachable -> fallback(account)
        }
    }

    private fun fallback(account: String): LicenceState {
        val offline = stored(account)
        // Only definite offline states are kept. Checking becomes NeedsConnection.
        return if (offline is LicenceState.Licensed || offline is LicenceState.Trial || offline is LicenceState.TrialEnded) offline
        else LicenceState.NeedsConnection
    }

    // Any failure to get a token yields null, which ask() and the callers treat as unreachable.
    private suspend fun idToken(user: FirebaseUser, refresh: Boolean): String? =
        runCatching { user.getIdToken(refresh).await().token }.getOrNull()

    private suspend fun ask(idToken: String?): ServerAnswer {
        // No request is made without a token or server URL.
        if (idToken.isNullOrBlank() || serverUrl.isBlank()) return ServerAnswer.Unreachable
        return withContext(Dispatchers.IO) {
            runCatching {
                val body = JSONObject()
                    .put("app", "bsnm")
                    .put("id_token", idToken)
                    .put("trial", true)
                    .toString()
                val request = Request.Builder()
                    .url(serverUrl)
                    .header("Accept", "application/json")
                    .post(body.toRequestBody("application/json".toMediaType()))
                    .build()
                // Timeouts, network errors and thrown parsing errors all become Unreachable
                // through getOrDefault.
                http.newCall(request).execute().use { readServerAnswer(it.code, it.body?.string()) }
            }.getOrDefault(ServerAnswer.Unreachable)
        }
    }

    /** Forget the stored token and the trial-ended mark. */
    fun forget() {
        prefs.edit().remove("token").remove("trial_ended").apply()
    }

    /** Ask the server to open a checkout for the signed-in account. */
    suspend fun checkout(user: FirebaseUser): CheckoutAnswer {
        val unreachable = CheckoutAnswer(
            null, "Example Labs could not be reached. Check your internet connection and try again."
        )
        // A fresh token is forced here, since a stale one would fail a one-shot request with no
        // retry.
        val token = idToken(user, true) ?: return unreachable
        val body = JSONObject().put("app", "bsnm").put("id_token", token)
        return post("/checkout", body)?.let { (code, raw) -> readCheckoutAnswer(code, raw) } ?: unreachable
    }

    /** Sign in by mobile number and PIN. */
    suspend fun phoneLogin(phone: String, pin: String): PhoneLoginAnswer {
        val body = JSONObject().put("app", "bsnm").put("phone", phone).put("pin", pin)
        return post("/phone-login", body)?.let { (code, raw) -> readPhoneLoginAnswer(code, raw) }
            ?: PhoneLoginAnswer.Problem(
                "Example Labs could not be reached. Check your internet connection and try again."
            )
    }

    /** Ask the server for a new PIN for the number.
     *  Returns the server's message, or null when there is none or the
     *  server cannot be reached. */
    suspend fun requestNewPin(phone: String): String? {
        val body = JSONObject().put("app", "bsnm").put("phone", phone)
        val (code, raw) = post("/pin-reset", body) ?: return null
        if (code != 200 || raw == null) return null
        // A reply that is not JSON, or has a blank or absent message, gives null.
        return runCatching { JSONObject(raw).optString("message") }.getOrNull()
            ?.takeIf { it.isNotBlank() }
    }

    /** Change the PIN for the signed-in account. */
    suspend fun changePin(user: FirebaseUser, currentPin: String, newPin: String): PinChangeAnswer {
        val unreachable = PinChangeAnswer(
            false, "Example Labs could not be reached. Check your internet connection and try again."
        )
        val token = idToken(user, true) ?: return unreachable
        val body = JSONObject()
            .put("app", "bsnm").put("id_token", token)
            .put("current_pin", currentPin).put("new_pin", newPin)
        return post("/pin-change", body)?.let { (code, raw) -> readPinChangeAnswer(code, raw) }
            ?: unreachable
    }

    /** POST to a path under the server URL: status + body, or null when it cannot be reached. */
    private suspend fun post(path: String, body: JSONObject): Pair<Int, String?>? {
        if (serverUrl.isBlank()) return null
        return withContext(Dispatchers.IO) {
            runCatching {
                val request = Request.Builder()
                    .url(serverUrl.trimEnd('/') + path)
                    .header("Accept", "application/json")
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                http.newCall(request).execute().use { it.code to it.body?.string() }
            }.getOrNull()
        }
    }

    /** Who a Firebase session belongs to: the number of a mobile-login
     *  account, otherwise the trimmed email (empty when there is none). */
    companion object {
        fun accountOf(user: FirebaseUser): String =
            PhoneNumbers.fromUid(user.uid) ?: user.email.orEmpty().trim()

        const val TRIAL_ENDED =
            "Your free trial has ended. Buy a lifetime licence to keep using the app — your network is still on this phone."

        /** The system property that sets the licence server's address (the one setting runs change). */
        const val SERVER_URL_PROPERTY = "licence.server.url"
    }

}
