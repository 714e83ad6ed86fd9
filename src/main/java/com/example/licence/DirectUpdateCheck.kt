package com.example.licence

import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Parses update.json. Defensive: any missing/invalid field or a non-HTTPS URL → null (never offer a bad update). */
fun parseDirectUpdate(json: String, currentVersion: Int): DirectUpdate? = runCatching {
    val o = JSONObject(json)
    val code = o.getInt("versionCode")
    val url = o.getString("apkUrl").trim()
    val uri = URI(url)
    // require https + a real host + no user info + a build strictly newer than the running one
    if (code <= currentVersion || !uri.scheme.equals("https", ignoreCase = true) || uri.host.isNullOrBlank() || uri.rawUserInfo != null) {
        null
    } else {
        DirectUpdate(code, o.optString("versionName").ifBlank { code.toString() }, url, o.optString("notes").take(600))
    }
}.getOrNull()

/**
 * One quiet check against the update manifest. Returns null if the manifest is unreachable, or the running build
 * ([currentVersion], the installed versionCode) is current. Never throws: a failed check just yields null.
 */
suspend fun checkDirectUpdate(currentVersion: Int, url: String = "https://updates.example/bsnm/android/update.json"): DirectUpdate? {
    if (url.isBlank()) return null
    return withContext(Dispatchers.IO) {
        runCatching {
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder().url(url).header("Cache-Control", "no-cache").build()
            client.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: return@use null
                if (!response.isSuccessful || body.length >= 16 * 1024) return@use null // size cap
                parseDirectUpdate(body, currentVersion)
            }
        }.getOrNull()
    }
}
