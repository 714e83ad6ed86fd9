// Stand-in for Google Identity Services' AuthorizationResult, which cannot be had here: an access
// token, or a pending consent screen (the stand-in never needs one).
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent

class AuthorizationResult(val accessToken: String?, val pendingIntent: PendingIntent? = null) {
    fun hasResolution(): Boolean = pendingIntent != null
}
