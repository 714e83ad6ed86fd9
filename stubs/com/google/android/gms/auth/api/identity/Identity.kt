// Stand-in for Google Identity Services' entry point, which cannot be had here: hands out the
// stand-in authorization client (see AuthorizationClient.kt).
package com.google.android.gms.auth.api.identity

import android.content.Context

object Identity {
    @JvmStatic
    fun getAuthorizationClient(@Suppress("UNUSED_PARAMETER") context: Context): AuthorizationClient = AuthorizationClient()
}
