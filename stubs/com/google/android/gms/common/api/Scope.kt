// Stand-in for Google Play services' OAuth Scope (play-services-base is not on the class path
// here). Holds the scope URI that DriveBackupScreen asks Identity authorization for.
package com.google.android.gms.common.api

data class Scope(val scopeUri: String)
