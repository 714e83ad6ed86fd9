// Stand-in for the Google account provider behind Credential Manager (Google Play services'
// credential provider, which cannot run here: Robolectric has no credential provider). Credential
// Manager finds it the way it finds that provider, through the app manifest's
// "androidx.credentials.CREDENTIAL_PROVIDER_KEY" service entry. It hands the one account a run
// gives it ([account]) as a Google ID token credential, whose ID token names that account (an
// unsigned JWT with "sub", "email" and "name", as the Firebase Auth stand-in reads it). With no
// account given it has none to offer. Clearing the credential state forgets nothing here.
package com.example.standin

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

class GoogleAccountStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    /** A Google account on this stand-in "phone". */
    class Account(val email: String, val name: String?)

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val given = account
        executor.execute {
            if (given == null || request.credentialOptions.none { it is GetGoogleIdOption }) {
                callback.onError(NoCredentialException("No Google account on this device."))
            } else {
                val credential = GoogleIdTokenCredential.Builder()
                    .setId(given.email)
                    .setIdToken(idToken(given))
                    .setDisplayName(given.name)
                    .build()
                callback.onResult(GetCredentialResponse(credential))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Not offered by this stand-in.")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    private fun idToken(account: Account): String {
        fun part(json: JSONObject) =
            Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val claims = JSONObject().put("sub", account.email).put("email", account.email)
        account.name?.let { claims.put("name", it) }
        return part(JSONObject().put("alg", "none").put("typ", "JWT")) + "." + part(claims) + "."
    }

    companion object {
        /** The account this stand-in hands out; set by the run (null: no account on the phone). */
        @Volatile
        var account: Account? = null
    }
}
