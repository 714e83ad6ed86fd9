// Stand-in for Firebase Authentication's Google provider (Firebase is not served on Maven Central):
// makes the credential that the FirebaseAuth stand-in signs in with. The Google ID token is read
// as the JWT it is (header.payload[.signature]); the account it names is its "sub", "email" and
// "name" claims.
package com.google.firebase.auth

import java.util.Base64
import org.json.JSONObject

abstract class AuthCredential internal constructor(val provider: String)

internal class GoogleAuthCredential(private val idToken: String?) : AuthCredential(GoogleAuthProvider.PROVIDER_ID) {
    class Account(val subject: String, val email: String, val name: String?)

    /** The account the ID token names, or null when the token does not name one. */
    fun account(): Account? = runCatching {
        val payload = requireNotNull(idToken).split('.')[1]
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8))
        val email = claims.optString("email").takeIf { it.isNotBlank() } ?: return null
        Account(claims.optString("sub").ifBlank { email }, email, claims.optString("name").ifBlank { null })
    }.getOrNull()
}

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken)
}
