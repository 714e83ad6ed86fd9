// Stand-in for Google Drive v3 (the encrypted network backups), which cannot be had here. A small
// working HTTP server on the loopback address that keeps the files in memory, per Drive account,
// and answers the calls backup/DriveBackupClient.kt makes: GET /drive/v3/about (the account's
// permissionId and emailAddress), GET /drive/v3/files with its query (trashed, mimeType and
// appProperties has { key= and value= }), orderBy createdTime desc and paging, POST /drive/v3/files
// (create from JSON metadata, e.g. the folder), PATCH /drive/v3/files/{id} (rename),
// POST /upload/drive/v3/files?uploadType=multipart (metadata + content), GET /drive/v3/files/{id}?alt=media
// and DELETE /drive/v3/files/{id}. The account is the one the bearer token names (the Identity
// stand-in's "standin." tokens); any other token gets 401.
// Runs point DriveBackupClient at it through its one setting:
//     System.setProperty(DriveBackupClient.API_URL_PROPERTY, DriveStandIn.start().url)
package com.example.standin

import java.io.BufferedInputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class DriveStandIn private constructor(private val socket: ServerSocket) : Closeable {
    /** The API address to hand to DriveBackupClient. */
    val url: String = "http://${socket.inetAddress.hostAddress}:${socket.localPort}"

    /** One stored Drive file. */
    class DriveFile(
        val id: String,
        val owner: String,
        var name: String,
        val mimeType: String,
        val parents: List<String>,
        val appProperties: Map<String, String>,
        val createdTime: String,
        val content: ByteArray,
    )

    private val files = mutableListOf<DriveFile>()

    /** The files kept for the account [email], oldest first. */
    fun filesOf(email: String): List<DriveFile> = synchronized(files) { files.filter { it.owner == email } }

    init {
        thread(isDaemon = true, name = "drive-stand-in") {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { client.use(::answer) } }
            }
        }
    }

    private fun answer(client: Socket) {
        val input = BufferedInputStream(client.getInputStream())
        val (method, target) = readHttpLine(input).split(' ').let { it.getOrElse(0) { "" } to it.getOrElse(1) { "" } }
        val headers = mutableMapOf<String, String>()
        while (true) {
            val header = readHttpLine(input).ifEmpty { break }
            headers[header.substringBefore(':').trim().lowercase()] = header.substringAfter(':').trim()
        }
        // Only a Content-Length body is read, so a chunked request body, which a real HTTP server
        // accepts, arrives here as empty.
        val body = ByteArray(headers["content-length"]?.toInt() ?: 0)
        var read = 0
        while (read < body.size) {
            val n = input.read(body, read, body.size - read)
            if (n < 0) break
            read += n
        }
        val path = target.substringBefore('?')
        val query = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val owner = headers["authorization"]?.removePrefix("Bearer ")?.let(::accountOf)
        val (status, reply) = if (owner == null) {
            401 to error("Invalid Credentials")
        } else synchronized(files) {
            route(method, path, query, headers["content-type"].orEmpty(), body, owner)
        }
        val bytes = when (reply) {
            is ByteArray -> reply
            else -> reply.toString().toByteArray(Charsets.UTF_8)
        }
        val type = if (reply is ByteArray) "application/octet-stream" else "application/json; charset=UTF-8"
        val reason = mapOf(200 to "OK", 204 to "No Content", 400 to "Bad Request", 401 to "Unauthorized", 404 to "Not Found").getValue(status)
        client.getOutputStream().apply {
            write(("HTTP/1.1 $status $reason\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\n" +
                "Connection: close\r\n\r\n").toByteArray(Charsets.US_ASCII))
            write(bytes)
            flush()
        }
    }

    private fun route(method: String, path: String, query: Map<String, String>, contentType: String, body: ByteArray, owner: String): Pair<Int, Any> {
        val mine = files.filter { it.owner == owner }
        val fileId = path.removePrefix("/drive/v3/files/").takeIf { path.startsWith("/drive/v3/files/") }
        return when {
            method == "GET" && path == "/drive/v3/about" -> 200 to JSONObject().put(
                "user",
                JSONObject().put("permissionId", permissionId(owner)).put("emailAddress", owner),
            )
            method == "GET" && path == "/drive/v3/files" -> {
                // Any orderBy other than createdTime desc leaves the files in creation order,
                // oldest first, instead of sorting as Drive would.
                val matching = mine.filter { matches(it, query["q"].orEmpty()) }
                    .let { found -> if (query["orderBy"] == "createdTime desc") found.reversed() else found }
                val start = query["pageToken"]?.toIntOrNull() ?: 0
                val size = query["pageSize"]?.toIntOrNull() ?: 100
                val page = matching.drop(start).take(size)
                JSONObject().put("files", JSONArray(page.map(::metadata))).apply {
                    if (start + size < matching.size) put("nextPageToken", (start + size).toString())
                }.let { 200 to it }
            }
            method == "POST" && path == "/drive/v3/files" ->
                200 to JSONObject().put("id", create(owner, JSONObject(body.toString(Charsets.UTF_8)), ByteArray(0)).id)
            method == "POST" && path == "/upload/drive/v3/files" && query["uploadType"] == "multipart" -> {
                val boundary = contentType.substringAfter("boundary=", "").trim('"')
                val parts = multipartParts(body, boundary)
                if (boundary.isEmpty() || parts.size != 2) 400 to error("Malformed multipart body")
                else 200 to JSONObject().put("id", create(owner, JSONObject(parts[0].toString(Charsets.UTF_8)), parts[1]).id)
            }
            fileId != null -> {
                val file = mine.firstOrNull { it.id == fileId } ?: return 404 to error("File not found: $fileId")
                when (method) {
                    "GET" -> if (query["alt"] == "media") 200 to file.content else 200 to metadata(file)
                    "PATCH" -> {
                        // Only the name is changed here, while Drive's update also applies other
                        // metadata such as appProperties and parents.
                        JSONObject(body.toString(Charsets.UTF_8)).optString("name").takeIf { it.isNotEmpty() }?.let { file.name = it }
                        200 to metadata(file)
                    }
                    "DELETE" -> {
                        files.remove(file)
                        204 to ByteArray(0)
                    }
                    else -> 400 to error("Unsupported call")
                }
            }
            else -> 404 to error("Not found")
        }
    }

    private fun create(owner: String, meta: JSONObject, content: ByteArray): DriveFile {
        val properties = meta.optJSONObject("appProperties")
        // With no mimeType in the metadata, the file is typed application/octet-stream here. Drive
        // would take the upload's type from the media part's Content-Type, which multipartParts
        // drops.
        val file = DriveFile(
            id = UUID.randomUUID().toString().replace("-", ""),
            owner = owner,
            name = meta.optString("name", "Untitled"),
            mimeType = meta.optString("mimeType", "application/octet-stream"),
            parents = meta.optJSONArray("parents")?.let { array -> (0 until array.length()).map(array::getString) }.orEmpty(),
            appProperties = properties?.keys()?.asSequence()?.associateWith { properties.getString(it) }.orEmpty(),
            createdTime = Instant.now().toString(),
            content = content,
        )
        files += file
        return file
    }

    /** Drive's query: every `trashed =`, `mimeType =` and `appProperties has { }` term must hold. */
    private fun matches(file: DriveFile, q: String): Boolean {
        val mimeTypes = Regex("mimeType\\s*=\\s*'([^']*)'").findAll(q).map { it.groupValues[1] }
        val properties = Regex("appProperties has \\{\\s*key='([^']*)' and value='([^']*)'\\s*\\}").findAll(q)
            .map { it.groupValues[1] to it.groupValues[2] }
        val trashedOnly = Regex("trashed\\s*=\\s*true").containsMatchIn(q)
        // Any other term, such as 'x' in parents or name = '...', is ignored here rather than
        // applied. No or or not is read either, so the found terms count as joined by and.
        return !trashedOnly && mimeTypes.all { it == file.mimeType } &&
            properties.all { (key, value) -> file.appProperties[key] == value }
    }

    private fun metadata(file: DriveFile) = JSONObject()
        .put("id", file.id)
        .put("name", file.name)
        .put("mimeType", file.mimeType)
        .put("createdTime", file.createdTime)
        .put("parents", JSONArray(file.parents))
        .put("appProperties", JSONObject(file.appProperties))

    private fun multipartParts(body: ByteArray, boundary: String): List<ByteArray> {
        // ISO-8859-1 maps every byte to one char and back, so the binary part survives the split.
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).filterNot { it.startsWith("--") }.map { part ->
            part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }

    private fun accountOf(token: String): String? = token.takeIf { it.startsWith("standin.") }?.let {
        runCatching { String(Base64.getUrlDecoder().decode(it.removePrefix("standin.")), Charsets.UTF_8) }.getOrNull()
    }?.takeIf { it.contains('@') }

    private fun permissionId(email: String): String =
        MessageDigest.getInstance("SHA-256").digest(email.lowercase().toByteArray()).take(10)
            .joinToString("") { "%02x".format(it) }

    private fun error(message: String) = JSONObject().put("error", JSONObject().put("message", message))

    override fun close() = socket.close()

    companion object {
        /** Starts the stand-in on a free loopback port. */
        @JvmStatic
        fun start(): DriveStandIn = DriveStandIn(ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
    }
}
