/*
 * Talks to the Google Drive REST API over OkHttp on behalf of one owner id: it reads the signed-in
 * account, lists that owner's backups, uploads an encrypted blob into an owner-tagged folder and
 * downloads a file's bytes. Every public call takes a bearer token and goes through json or
 * execute, which run the blocking request on the IO dispatcher and turn non-2xx codes into
 * IllegalStateException messages. Backups and the folder are found by appProperties keyed to
 * ownerId rather than by name.
 */
package com.example.backup

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

class DriveBackupClient(private val ownerId: String) {
    /**
     * Redirects are not followed, so a 3xx reply reaches execute as unsuccessful and surfaces as
     * the generic error-code message; each call is capped at 60 seconds overall.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .callTimeout(60, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val fileType = "application/octet-stream".toMediaType()
    private val api = System.getProperty(API_URL_PROPERTY, "https://www.googleapis.com")
    private val files = "$api/drive/v3/files"
    /**
     * The appProperties key stamped on each uploaded backup with ownerId as its value; list
     * filters on the same pair.
     */
    private val metadataTag = "fiberopsBackupOwner"

    suspend fun account(token: String): DriveAccount {
        val json = json(token, "$api/drive/v3/about?fields=user(permissionId,emailAddress)")
        val user = json.getJSONObject("user")
        return DriveAccount(user.getString("permissionId"), user.getString("emailAddress"))
    }
    /**
     * Pages through results 100 at a time, newest first, feeding nextPageToken back until Drive
     * returns none; a missing files array counts as an empty page.
     */
    suspend fun list(token: String): List<DriveBackup> = buildList {
        var pageToken: String? = null
        do {
            val url = files.toHttpUrl().newBuilder()
                .addQueryParameter("q", "trashed = false and appProperties has { key='$metadataTag' and value='$ownerId' }")
                .addQueryParameter("fields", "nextPageToken,files(id,name,createdTime)")
                .addQueryParameter("orderBy", "createdTime desc")
                .addQueryParameter("pageSize", "100")
                .apply { if (pageToken != null) addQueryParameter("pageToken", pageToken) }
                .build().toString()
            val json = json(token, url)
            val array = json.optJSONArray("files") ?: JSONArray()
            for (i in 0 until array.length()) array.getJSONObject(i).let {
                add(DriveBackup(
                    id = it.getString("id"),
                    name = it.getString("name"),
                    createdIso = it.optString("createdTime")
                ))
            }
            // optString yields an empty string when the token is absent, and takeIf turns that
            // into null to end the loop.
            pageToken = json.optString("nextPageToken").takeIf { it.isNotBlank() }
        } while (pageToken != null)
    }
    suspend fun upload(token: String, encrypted: ByteArray) {
        val folderUrl = files.toHttpUrl().newBuilder()
            .addQueryParameter("q", "trashed = false and mimeType = 'application/vnd.google-apps.folder' and appProperties has { key='fiberopsFolder' and value='$ownerId' }")
            .addQueryParameter("fields", "files(id,name)").build().toString()
        // If several folders carry the same owner tag, only the first one returned is used.
        val folder = json(token, folderUrl).optJSONArray("files")?.optJSONObject(0)
        val existingFolderId = folder?.optString("id")
        val existingName = folder?.optString("name")
        val folderId = if (folder != null && existingFolderId != null) {
            // A folder whose name differs is renamed back; a failed PATCH is swallowed, so the
            // upload still goes into the existing folder.
            if (existingName != FOLDER_NAME) runCatching {
                json(token, "$files/$existingFolderId?fields=id", JSONObject().put("name", FOLDER_NAME).toString().toRequestBody(jsonType), "PATCH")
            }
            existingFolderId
        } else {
            json(token, "$files?fields=id", JSONObject()
                .put("name", FOLDER_NAME)
                .put("mimeType", "application/vnd.google-apps.folder")
                .put("appProperties", JSONObject().put("fiberopsFolder", ownerId)).toString()
                .toRequestBody(jsonType))
                .getString("id")
        }
        val metadata = JSONObject()
            .put("name", backupFileName(Date()))
            .put("parents", JSONArray().put(folderId))
            .put("mimeType", fileType.toString())
            .put("appProperties", JSONObject().put(metadataTag, ownerId))
        val body: MultipartBody = MultipartBody.Builder().setType(MultipartBody.MIXED)
            .addPart(metadata.toString().toRequestBody(jsonType))
            .addPart(encrypted.toRequestBody(fileType))
            .build()
        // Sends the built body as multipart/related with the same boundary, delegating length and
        // bytes unchanged, so the parts are written exactly as MultipartBody laid them out.
        val streamed = object : RequestBody() {
            override fun contentType() = "multipart/related; boundary=${body.boundary}".toMediaType()
            override fun contentLength() = body.contentLength()
            override fun writeTo(sink: BufferedSink) = body.writeTo(sink)
        }
        json(token, "$api/upload/drive/v3/files?uploadType=multipart&fields=id", streamed)
    }
    suspend fun download(token: String, fileId: String): ByteArray {
        val url = files.toHttpUrl().newBuilder().addPathSegment(fileId).addQueryParameter("alt", "media").build().toString()
        return execute(token, url)
    }

    /**
     * Parses the whole response as UTF-8 JSON; execute sets a method only when a body exists, so
     * calls without a body are GETs.
     */
    private suspend fun json(token: String, url: String, body: RequestBody? = null, method: String = "POST"): JSONObject =
        JSONObject(execute(token, url, body, method).toString(Charsets.UTF_8))

    private suspend fun execute(
        token: String,
        url: String,
        body: RequestBody? = null,
        method: String = "POST"
    ): ByteArray = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).header("Authorization", "Bearer $token").apply {
            if (body != null) method(method, body)
        }.build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                error(when (response.code) {
                    401 -> "Google Drive authorization expired. Reconnect Drive and try again."
                    403 -> "Google Drive denied access. Check Drive permission, storage, and project setup."
                    507 -> "Google Drive storage is full."
                    else -> "Google Drive returned error ${response.code}."
                })
            }
            // request(n) returns true only if n bytes could be buffered, so a response of exactly
            // 64 MiB passes and one byte more is rejected before readByteArray copies it.
            val source = requireNotNull(response.body).source()
            // Buffering one byte past the 64 MiB limit reveals an oversized response.
            require(!source.request(67_108_865L)) { "This backup exceeds the supported size." }
            source.readByteArray()
        }
    }

    companion object {
        const val FOLDER_NAME = "BS Network Manager Backups"

        /** The system property that sets the Drive API's address (the one setting runs change). */
        const val API_URL_PROPERTY = "drive.api.url"

        /**
         * Formats in UTC with a fixed US locale, so names sort chronologically and ignore device
         * settings; a time of 09:05:07 UTC ends the name with "090507Z" before the extension.
         */
        fun backupFileName(at: Date): String {
            val formatter = SimpleDateFormat("yyyy-MM-dd HHmmss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            return "BS Network Manager ${formatter.format(at)}Z.bsnmbackup"
        }
    }
}
