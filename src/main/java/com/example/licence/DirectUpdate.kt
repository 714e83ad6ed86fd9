package com.example.licence

/** A newer app build offered for direct download. [apkUrl] is an HTTPS direct download. */
data class DirectUpdate(val versionCode: Int, val versionName: String, val apkUrl: String, val notes: String)
