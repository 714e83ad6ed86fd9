// Stand-in for Google Identity Services' authorization client (Drive access for the backup), which
// cannot be had here. A plain sign-in stand-in: the access is granted at once, with no consent
// screen, for the Google account named in the request, and the access token names that account
// ("standin." + base64url of the e-mail) so the Drive v3 stand-in (com.example.standin.DriveStandIn)
// knows whose files a call is about. A request that names no account gets no token.
package com.google.android.gms.auth.api.identity

import android.content.Intent
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class AuthorizationClient internal constructor() {
    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> =
        Tasks.forResult(AuthorizationResult(request.account?.name?.let(::accessTokenFor)))

    /** The result a consent screen hands back; the stand-in's token travels in the extra "access_token". */
    fun getAuthorizationResultFromIntent(data: Intent?): AuthorizationResult =
        AuthorizationResult(data?.getStringExtra("access_token"))

    companion object {
        /** The token for [email]: it carries the account, nothing secret. */
        @JvmStatic
        fun accessTokenFor(email: String): String =
            "standin." + Base64.encodeToString(email.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }
}
