package com.example

import android.content.Context
import com.example.licence.LicenceKeeper
import com.example.standin.AndroidKeyStoreStandIn
import com.example.standin.GoogleAccountStandIn
import com.example.standin.LicenceServerStandIn
import com.google.firebase.Firebase
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import java.util.Base64
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowServiceManager

/**
 * The host as a run sets it up, applied before the activity starts: the AndroidKeyStore stand-in,
 * the refusing licence server on loopback with LicenceKeeper pointed at it, nobody signed in and no
 * Google account on the phone. Robolectric's framework credential service is an empty binder that
 * never answers; it is declared absent, so Credential Manager takes the provider the manifest names
 * (the Google account stand-in), as on a phone without that service.
 */
class StandInHost : ExternalResource() {
    override fun before() {
        AndroidKeyStoreStandIn.install()
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        System.setProperty(LicenceKeeper.SERVER_URL_PROPERTY, licenceServer.url)
        Firebase.auth.signOut()
        GoogleAccountStandIn.account = null
    }

    override fun after() {
        Firebase.auth.signOut()
        GoogleAccountStandIn.account = null
    }

    companion object {
        private val licenceServer by lazy { LicenceServerStandIn.start() }

        /** Signs [email] in to the Firebase Auth stand-in with a Google ID token naming that account. */
        fun signInGoogleAccount(email: String, name: String) {
            fun part(json: JSONObject) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray())
            val token = part(JSONObject().put("alg", "none")) + "." +
                part(JSONObject().put("sub", email).put("email", email).put("name", name)) + "."
            Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential(token, null))
        }
    }
}
