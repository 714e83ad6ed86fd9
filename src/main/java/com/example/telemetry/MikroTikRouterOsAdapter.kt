/*
 * Reads live health and PPPoE data from MikroTik routers. It uses either the RouterOS HTTPS REST
 * interface or the RouterOS binary API over a raw TCP socket, chosen by the asset's parsed
 * connection method. testConnection and poll are the public entry points: both run on the IO
 * dispatcher, check the management address and credentials, then hand off to a REST or binary-API
 * routine that returns a ConnectionTestResult or a MikroTikReading. The REST routines share one
 * OkHttpClient, which is derived per call with a pinned trust manager when the credentials carry a
 * certificate fingerprint, while the binary routines frame words with writeSentence and parse
 * replies with readWord, readSentencesUntilDone and parseReAttributes. Both poll routines feed
 * interface byte counters into throughput, whose sample map outlives each poll, so rates appear
 * only from the second poll of an interface onward. Exceptions inside the four protocol routines
 * are caught and turned into failure results.
 */
package com.example.telemetry

import com.example.model.ConnectionMethod
import com.example.model.ConnectionTestResult
import com.example.model.MetricValue
import com.example.model.MikroTikReading
import com.example.model.NetworkAsset
import com.example.model.PppoeAccount
import com.example.model.PppoeSessionMetric
import com.example.model.ReadingSource
import com.example.model.RouterInterfaceMetric
import com.example.security.DeviceCredentials
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class MikroTikRouterOsAdapter {
    /**
     * Every REST call uses 3.5 s connect, read and write timeouts. With redirects off, a 3xx reply
     * reaches the status checks as is: testRestApi reports it as unexpected, and fetchRest returns
     * null because isSuccessful covers only 2xx.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(3_500, TimeUnit.MILLISECONDS)
        .readTimeout(3_500, TimeUnit.MILLISECONDS)
        .writeTimeout(3_500, TimeUnit.MILLISECONDS)
        .followRedirects(false)
        .build()

    /**
     * A blank pin returns the shared client with the platform's default trust. Otherwise a new
     * client is derived per call through newBuilder, replacing trust with a check of the leaf
     * certificate alone against the pin. No issuer chain is consulted, so a self-signed router
     * certificate passes when its fingerprint matches.
     */
    private fun clientFor(credentials: DeviceCredentials): okhttp3.OkHttpClient {
        val pin = credentials.tlsCertificateSha256
        if (pin.isBlank()) return httpClient
        // Turns the hex pin into bytes two characters at a time, so "0aff" becomes 0x0A, 0xFF. A
        // non-hex character throws NumberFormatException here, which testRestApi and pollRestApi
        // catch as a generic failure.
        val expected = pin.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
                throw CertificateException("Client certificate authentication is unavailable")
            // Only chain[0], the certificate the router presents for itself, is examined; an empty
            // chain fails the handshake.
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                val certificate = chain.firstOrNull() ?: throw CertificateException("No router certificate")
                // Runs before the fingerprint check, so an expired or not-yet-valid certificate is
                // rejected even when its fingerprint matches the pin.
                certificate.checkValidity()
                val digest = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
                // Compares the full SHA-256 of the certificate's DER encoding against the pin;
                // arrays of different length are never equal.
                if (!MessageDigest.isEqual(expected, digest)) {
                    throw CertificateException("Router certificate fingerprint did not match")
                }
            }
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        // Null key managers mean the client presents no certificate of its own; a null
        // SecureRandom selects the default source.
        val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trustManager), null) }
        return httpClient.newBuilder().sslSocketFactory(context.socketFactory, trustManager).build()
    }

    /**
     * Keys are lists, which compare by content, so the same router, port, method, interface and
     * direction find the same entry on every poll. An entry is dropped only when its counter
     * arrives missing or invalid.
     */
    private val previousSamples = mutableMapOf<List<String>, CounterSample>()
    private data class CounterSample(val bytes: Long, val timeNanos: Long)

    /**
     * Converts a cumulative byte counter into Mbps using the previous sample under the same key.
     * Example: 1,000,000 bytes at t=0 and 2,250,000 bytes at 1,000,000,000 ns give 1,250,000 ×
     * 8,000 / 1e9 = 10.0 Mbps. It returns null on the first sample, on a counter that went
     * backwards, and when the clock has not advanced. synchronized(this) serializes all access to
     * the shared map across concurrent polls.
     */
    private fun throughput(asset: NetworkAsset, interfaceName: String, side: String, value: String?, now: Long): Double? = synchronized(this) {
        val key = listOf(asset.popId, asset.id, asset.managementAddress.orEmpty(), asset.managementPort.toString(), asset.connectionMethod, interfaceName, side)
        // A missing, unparseable or negative counter removes the stored sample, so the next valid
        // reading starts a fresh baseline rather than spanning the gap. The REST path passes ""
        // for an absent field, which lands here.
        val current = value?.toLongOrNull()?.takeIf { it >= 0 } ?: run {
            previousSamples.remove(key); return@synchronized null
        }
        val previous = previousSamples[key]
        // Returns before storing, so the older sample is kept and no zero or negative interval is
        // ever divided by.
        if (previous != null && now <= previous.timeNanos) return@synchronized null
        previousSamples[key] = CounterSample(current, now)
        // The new sample is stored before this check. After a reboot or wrap, for example 500
        // following 9,000, the call returns null and the next poll measures from 500.
        if (previous == null || current < previous.bytes) return@synchronized null
        // Byte delta over nanoseconds, converted to Mbps.
        ((current - previous.bytes) * 8_000.0) / (now - previous.timeNanos).toDouble()
    }

    /**
     * A blank address gives Unreachable, and missing credentials or a blank username give
     * AuthRejected, both without contacting the router. A null managementPort falls back to 443
     * for REST or 8728 for the binary API.
     */
    suspend fun testConnection(asset: NetworkAsset, creds: DeviceCredentials?): ConnectionTestResult = withContext(Dispatchers.IO) {
        val ip = asset.managementAddress?.trim().orEmpty()
        if (ip.isBlank()) return@withContext ConnectionTestResult.Unreachable("Management IP or hostname is not configured.")
        val credentials = creds?.takeIf { it.username.isNotBlank() } ?: return@withContext ConnectionTestResult.AuthRejected("No local credentials stored in Android Keystore vault for this router.")
        when (asset.parsedMethod) {
            ConnectionMethod.HTTPS_REST -> testRestApi(ip, (asset.managementPort ?: 443).toInt(), credentials)
            ConnectionMethod.ROUTEROS_API -> testNativeBinaryApi(ip, (asset.managementPort ?: 8728).toInt(), credentials)
            else -> ConnectionTestResult.UnsupportedIntegration("MikroTik adapter supports ROUTEROS_API (8728) or HTTPS_REST (443). Selected: ${asset.parsedMethod.displayName}.")
        }
    }

    /**
     * now is wall-clock milliseconds that stamp the reading; throughput intervals use
     * System.nanoTime instead. Readings built for a failure all carry false in the second
     * position, pppoeStatusKnown = false and an errorBanner text.
     */
    suspend fun poll(asset: NetworkAsset, creds: DeviceCredentials?): MikroTikReading = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val ip = asset.managementAddress?.trim().orEmpty()
        if (ip.isBlank() || creds == null || creds.username.isBlank()) return@withContext MikroTikReading(asset.id, false, now, ReadingSource.LIVE_LAN, pppoeStatusKnown = false, errorBanner = "Missing management IP or local vault credentials")
        when (asset.parsedMethod) {
            ConnectionMethod.HTTPS_REST -> pollRestApi(asset, ip, (asset.managementPort ?: 443).toInt(), creds, now)
            ConnectionMethod.ROUTEROS_API -> pollNativeBinaryApi(asset, ip, (asset.managementPort ?: 8728).toInt(), creds, now)
            else -> MikroTikReading(asset.id, false, now, ReadingSource.LIVE_LAN, pppoeStatusKnown = false, errorBanner = "Unsupported connection method: ${asset.parsedMethod.displayName}")
        }
    }

    // --- REST API ---
    private fun testRestApi(host: String, port: Int, creds: DeviceCredentials): ConnectionTestResult {
        val started = System.currentTimeMillis()
        // Latency covers building the client, the TLS handshake and receipt of the response, and
        // is floored at 1 ms. A 200 reply whose body is not a JSON object throws JSONException,
        // which the generic catch reports as Unreachable.
        return try {
            val authHeader = Credentials.basic(creds.username, creds.password)
            val request = Request.Builder()
                .url("https://$host:$port/rest/system/resource")
                .header("Authorization", authHeader)
                .get()
                .build()

            clientFor(creds).newCall(request).execute().use { response ->
                val latency = (System.currentTimeMillis() - started).coerceAtLeast(1L)
                when (response.code) {
                    200 -> {
                        val json = JSONObject(response.body?.string().orEmpty())
                        ConnectionTestResult.Reachable(latency, "Connected to ${json.optString("board-name", "MikroTik")} via RouterOS REST API", json.optString("version", "RouterOS"))
                    }
                    401, 403 -> ConnectionTestResult.AuthRejected("RouterOS rejected read-only credentials (HTTP ${response.code}).")
                    404, 405 -> ConnectionTestResult.UnsupportedIntegration("REST API unavailable (HTTP ${response.code}). Requires RouterOS v7.1+ with www-ssl enabled.")
                    else -> ConnectionTestResult.Unreachable("Unexpected HTTP ${response.code} from $host:$port.")
                }
            }
        } catch (_: SSLException) {
            // A certificate rejected by the pinned trust manager surfaces as an
            // SSLHandshakeException, which lands here as TlsFailed. This catch must stay ahead of
            // the generic one, because SSLException is also an Exception.
            ConnectionTestResult.TlsFailed("HTTPS could not establish a secure connection to $host:$port. Use HTTPS REST only for www-ssl with a trusted certificate. For a RouterOS API port, select API in Connection.")
        } catch (e: Exception) {
            ConnectionTestResult.Unreachable("Cannot reach $host:$port over management LAN/VPN (${e.javaClass.simpleName}).")
        }
    }

    /**
     * Issues four requests in a fixed order on one client. Only the resource request is required:
     * a null there returns a failed reading, while a null for any later request just leaves its
     * list empty. A JSON parse error anywhere discards the whole reading as a REST error.
     */
    private fun pollRestApi(asset: NetworkAsset, host: String, port: Int, creds: DeviceCredentials, now: Long): MikroTikReading {
        try {
            val authHeader = Credentials.basic(creds.username, creds.password)
            val client = clientFor(creds)

            // 1. System Resource
            val resp = fetchRest(host, port, authHeader, client, "/rest/system/resource") ?: return MikroTikReading(asset.id, false, now, ReadingSource.LIVE_LAN, pppoeStatusKnown = false, errorBanner = "RouterOS REST endpoint unreachable or auth rejected")
            val resJson = JSONObject(resp)

            val uptime = resJson.optString("uptime", "").takeIf { it.isNotBlank() }?.let { MetricValue.Available(it) } ?: MetricValue.Unavailable()
            val cpuLoad = resJson.optString("cpu-load", "").toIntOrNull()?.coerceIn(0, 100)?.let { MetricValue.Available(it) } ?: MetricValue.Unavailable()
            val totalMem = resJson.optString("total-memory", "").toLongOrNull() ?: 0L
            val freeMem = resJson.optString("free-memory", "").toLongOrNull() ?: 0L
            // Integer percentage of used memory, for example total 268,435,456 and free 67,108,864
            // give 201,326,592 × 100 / 268,435,456 = 75. Free above total would go negative and is
            // clamped to 0.
            val memoryPct = if (totalMem > 0) MetricValue.Available((((totalMem - freeMem) * 100) / totalMem).toInt().coerceIn(0, 100)) else MetricValue.Unavailable()

            // 2. Interfaces with live throughput
            val interfaces = mutableListOf<RouterInterfaceMetric>()
            // The JSON body asks for statistics and limits each item to the five listed
            // properties, so the byte counters are included.
            val ifaceResp = fetchRest(host, port, authHeader, client, "/rest/interface/print", """{"stats":"",".proplist":"name,running,type,rx-byte,tx-byte"}""")
            if (ifaceResp != null) {
                val arr = JSONArray(ifaceResp)
                // A single timestamp, taken after the whole list arrives, stamps the rx and tx
                // counters of every interface alike.
                val nanoTime = System.nanoTime()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // An entry without a name is keyed by its position, such as "if3".
                    val name = obj.optString("name", "if$i")
                    interfaces.add(RouterInterfaceMetric(name, obj.optString("running", "false") == "true", throughput(asset, name, "rx", obj.optString("rx-byte"), nanoTime), throughput(asset, name, "tx", obj.optString("tx-byte"), nanoTime), obj.optString("type", "ether")))
                }
            }

            // 3. Active PPPoE
            val activeSessions = mutableListOf<PppoeSessionMetric>()
            val activeResp = fetchRest(host, port, authHeader, client, "/rest/ppp/active/print", """{".proplist":"name,service,address,caller-id,uptime"}""")
            if (activeResp != null) {
                val arr = JSONArray(activeResp)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // An entry with no service attribute counts as PPPoE; any other service value
                    // is skipped. Missing address, caller-id or uptime show as "—".
                    if (obj.optString("service", "pppoe") == "pppoe") {
                        activeSessions.add(PppoeSessionMetric(obj.optString("name", ""), obj.optString("address", "—"), obj.optString("caller-id", "—"), obj.optString("uptime", "—"), asset.id))
                    }
                }
            }

            // 4. PPPoE Secrets
            val pppoeAccounts = mutableListOf<PppoeAccount>()
            val secretResp = fetchRest(host, port, authHeader, client, "/rest/ppp/secret/print", """{".proplist":"name,service,profile,caller-id,last-logged-out"}""")
            if (secretResp != null) {
                val arr = JSONArray(secretResp)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // Absent fields arrive as "", which pppoeAccount treats the same as missing.
                    pppoeAccount { field -> obj.optString(field, "") }?.let(pppoeAccounts::add)
                }
            }

            // PPPoE status is known only when the active-session request succeeded; a failed
            // secrets request still counts as a successful reading.
            return MikroTikReading(asset.id, true, now, ReadingSource.LIVE_LAN, uptime, cpuLoad, memoryPct, interfaces, activeSessions, pppoeAccounts, pppoeStatusKnown = activeResp != null)
        } catch (e: Exception) {
            return MikroTikReading(asset.id, false, now, ReadingSource.LIVE_LAN, pppoeStatusKnown = false, errorBanner = "REST error: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Sends a GET, or a JSON POST when postBody is given. A non-2xx reply returns null, while
     * transport and TLS errors propagate to the caller's catch; use closes the response in every
     * case.
     */
    private fun fetchRest(host: String, port: Int, authHeader: String, client: OkHttpClient, path: String, postBody: String? = null): String? {
        val builder = Request.Builder().url("https://$host:$port$path").header("Authorization", authHeader)
        if (postBody != null) {
            builder.post(postBody.toRequestBody("application/json".toMediaType()))
        }
        client.newCall(builder.build()).execute().use { resp ->
            return if (resp.isSuccessful) resp.body?.string() else null
        }
    }

    // --- RouterOS binary API over a plain TCP socket ---
    private fun testNativeBinaryApi(host: String, port: Int, creds: DeviceCredentials): ConnectionTestResult {
        // Coercing the port keeps InetSocketAddress from rejecting out-of-range values, so 70000
        // becomes 65535 and 0 becomes 1.
        val started = System.currentTimeMillis()
        val socket = Socket()
        return try {
            socket.connect(InetSocketAddress(host, port.coerceIn(1, 65535)), 3_500)
            // Set after connecting, so each later blocking read fails with SocketTimeoutException
            // after 3.5 s of silence; the generic catch reports this as Unreachable.
            socket.soTimeout = 3_500
            val out: OutputStream = socket.getOutputStream()
            val input: InputStream = socket.getInputStream()

            writeSentence(out, listOf("/login", "=name=${creds.username}", "=password=${creds.password}"))
            val loginSentences = readSentencesUntilDone(input)
            // Rejection is recognized only by a reply sentence that starts with !trap.
            val isError = loginSentences.any { it.firstOrNull() == "!trap" }

            if (isError) {
                ConnectionTestResult.AuthRejected("RouterOS Binary API rejected read-only credentials.")
            } else {
                writeSentence(out, listOf("/system/resource/print"))
                val resData = readSentencesUntilDone(input)
                // Uses the first !re record; when there is none, board-name falls back to
                // "MikroTik" and version becomes null.
                val record = parseReAttributes(resData).firstOrNull().orEmpty()
                val latency = (System.currentTimeMillis() - started).coerceAtLeast(1L)
                ConnectionTestResult.Reachable(latency, "Authenticated via RouterOS Binary API (${record["board-name"] ?: "MikroTik"})", record["version"])
            }
        } catch (e: Exception) {
            ConnectionTestResult.Unreachable("Cannot reach RouterOS API at $host:$port (${e.javaClass.simpleName}).")
        } finally {
            // Closes on every path, and runCatching keeps a close error from replacing the result
            // already chosen.
            runCatching { socket.close() }
        }
    }

    /**
     * Replies are not tagged, so each command's reply must be read through !done before the next
     * command is written; otherwise replies would be attributed to the wrong command. The early
     * return after a rejected login still closes the socket in finally.
     */
    private fun pollNativeBinaryApi(asset: NetworkAsset, host: String, port: Int, creds: DeviceCredentials, now: Long): MikroTikReading {
        val socket = Socket()
        return try {
            socket.connect(InetSocketAddress(host, port.coerceIn(1, 65535)), 3_500)
            socket.soTimeout = 3_500
            val out = socket.getOutputStream()
            val input = socket.getInputStream()

            // 1. Login
            writeSentence(out, listOf("/login", "=name=${creds.username}", "=password=${creds.password}"))
            val loginSentences = readSentencesUntilDone(input)
            if (loginSentences.any { it.firstOrNull() == "!trap" }) return MikroTikReading(asset.id, false, now, ReadingSource.LIVE_LAN, pppoeStatusKnown = false, errorBanner = "RouterOS API credentials rejected")

            // 2. Resources
            writeSentence(out, listOf("/system/resource/print"))
            val resAtts = parseReAttributes(readSentencesUntilDone(input)).firstOrNull().orEmpty()
            val uptime = resAtts["uptime"]?.let { MetricValue.Available(it) } ?: MetricValue.Unavailable()
            val cpu = resAtts["cpu-load"]?.toIntOrNull()?.let { MetricValue.Available(it) } ?: MetricValue.Unavailable()
            val totalMem = resAtts["total-memory"]?.toLongOrNull() ?: 0L
            val freeMem = resAtts["free-memory"]?.toLongOrNull() ?: 0L
            val mem = if (totalMem > 0) MetricValue.Available(((totalMem - freeMem) * 100 / totalMem).toInt()) else MetricValue.Unavailable()

            // 3. Interfaces
            writeSentence(out, listOf("/interface/print", "=stats="))
            val ifaceAtts = parseReAttributes(readSentencesUntilDone(input))
            val nanoTime = System.nanoTime()
            // Each !re record becomes one interface metric; running must equal the exact string
            // "true".
            val ifaceMetrics = ifaceAtts.map { item -> val name=item["name"] ?: "iface"; RouterInterfaceMetric(name,item["running"]=="true",throughput(asset,name,"rx",item["rx-byte"],nanoTime),throughput(asset,name,"tx",item["tx-byte"],nanoTime),item["type"]?:"ether") }

            // 4. Active PPPoE
            writeSentence(out, listOf("/ppp/active/print", "=.proplist=name,service,address,caller-id,uptime"))
            val activePppSentences = readSentencesUntilDone(input)
            val activePppRecords = parseReAttributes(activePppSentences)
            // As in the REST path, a record without a service attribute is treated as PPPoE.
            val activePppoeMetrics = activePppRecords.filter { it["service"] == "pppoe" || it["service"] == null }.map { r ->
                PppoeSessionMetric(r["name"] ?: "", r["address"] ?: "—", r["caller-id"] ?: "—", r["uptime"] ?: "—", asset.id)
            }

            // 5. Secrets
            writeSentence(out, listOf("/ppp/secret/print", "=.proplist=name,service,profile,caller-id,last-logged-out"))
            val secretAtts = parseReAttributes(readSentencesUntilDone(input))
            // Missing attributes reach pppoeAccount as null, and records it rejects are dropped.
            val pppoeAccounts = secretAtts.mapNotNull { r -> pppoeAccount { field -> r[field] } }

            // A !trap on the active-session command marks PPPoE status unknown without failing the
            // reading; reading continues because the reply still ends with !done.
            val pppoeStatusKnown = !activePppSentences.any { it.firstOrNull() == "!trap" }

            MikroTikReading(asset.id, true, now, ReadingSource.LIVE_LAN, uptime, cpu, mem, ifaceMetrics, activePppoeMetrics, pppoeAccounts, pppoeStatusKnown)
        } catch (e: Exception) {
            MikroTikReading(asset.id, false, now, ReadingSource.LIVE_LAN, pppoeStatusKnown = false, errorBanner = "RouterOS API error: ${e.javaClass.simpleName}")
        } finally {
            runCatching { socket.close() }
        }
    }

    /**
     * Accepts a secret only with a non-blank name and a service of null, "", "any" or "pppoe".
     * Optional fields become null when blank or "never", so last-logged-out "never" is stored as
     * null.
     */
    private fun pppoeAccount(field: (String) -> String?): PppoeAccount? {
        val username = field("name")?.takeIf { it.isNotBlank() } ?: return null
        if (field("service") !in listOf(null, "", "any", "pppoe")) return null
        fun optional(key: String): String? = field(key)?.takeUnless { it.isBlank() || it == "never" }
        return PppoeAccount(username, optional("profile"), optional("caller-id"), optional("last-logged-out"))
    }

    // Writes each word with its RouterOS length prefix and ends the sentence with a zero byte.
    private fun writeSentence(out: OutputStream, words: List<String>) {
        // Buffers the whole sentence so it goes out in one write. Lengths below 0x80 take one
        // prefix byte, so "/login" gets 0x06. Lengths below 0x4000 take two, so a 200-byte word
        // gets 0x80 0xC8; larger lengths take three.
        val buffer = ByteArrayOutputStream()
        words.forEach { word ->
            val bytes = word.toByteArray(Charsets.UTF_8)
            val len = bytes.size
            when {
                len < 0x80 -> buffer.write(len)
                len < 0x4000 -> {
                    buffer.write((len shr 8) or 0x80)
                    buffer.write(len and 0xFF)
                }
                else -> {
                    buffer.write(((len shr 16) and 0x1F) or 0xC0)
                    buffer.write((len shr 8) and 0xFF)
                    buffer.write(len and 0xFF)
                }
            }
            buffer.write(bytes)
        }
        // The zero byte is an empty word, which readWord returns as "" and readSentencesUntilDone
        // treats as the end of the sentence.
        buffer.write(0)
        out.write(buffer.toByteArray())
        out.flush()
    }

    /**
     * Mirrors the prefixes written by writeSentence: 0x80 0xC8 decodes to 200. A first byte of 0
     * yields "" (end of sentence), while end of stream or a prefix of 0xE0 and above yields null,
     * which the caller turns into EOFException.
     */
    private fun readWord(input: InputStream): String? {
        val first = input.read()
        if (first <= 0) return if (first == 0) "" else null
        val length = when {
            first and 0x80 == 0 -> first
            first and 0xC0 == 0x80 -> ((first and 0x3F) shl 8) or (input.read() and 0xFF)
            first and 0xE0 == 0xC0 -> ((first and 0x1F) shl 16) or ((input.read() and 0xFF) shl 8) or (input.read() and 0xFF)
            else -> return null // Longer length prefixes are not supported
        }
        val bytes = ByteArray(length)
        var offset = 0
        // A single read may return fewer bytes than requested, so it loops until the word is
        // complete.
        while (offset < length) {
            val read = input.read(bytes, offset, length - offset)
            if (read < 0) return null
            offset += read
        }
        return String(bytes, Charsets.UTF_8)
    }

    /**
     * Returns every sentence up to and including the first that starts with !done or !fatal, so
     * !trap and !re sentences before it are kept for callers to inspect. Empty sentences are
     * skipped. After 100,000 sentences the call gives up with IllegalStateException.
     */
    internal fun readSentencesUntilDone(input: InputStream): List<List<String>> {
        val sentences = mutableListOf<List<String>>()
        while (sentences.size < 100_000) {
            val currentSentence = mutableListOf<String>()
            while (true) {
                val word = readWord(input) ?: throw EOFException("RouterOS closed before completing the response.")
                if (word.isEmpty()) break // Zero-length word marks the end of a sentence
                currentSentence += word
            }
            if (currentSentence.isNotEmpty()) {
                sentences += currentSentence
                if (currentSentence.firstOrNull() == "!done" || currentSentence.firstOrNull() == "!fatal") return sentences
            }
        }
        throw IllegalStateException("RouterOS response exceeds the supported size.")
    }

    /**
     * Turns each !re sentence into a map of its "=key=value" words, splitting at the first '='
     * after the leading one. "=name=ether1" gives name → ether1, and "=comment=a=b" gives comment
     * → a=b. Words without a leading '=' or with an empty key are skipped, and for duplicate keys
     * the last value wins.
     */
    private fun parseReAttributes(sentences: List<List<String>>): List<Map<String, String>> {
        return sentences.filter { it.firstOrNull() == "!re" }.map { sentence ->
            sentence.drop(1).mapNotNull { word ->
                if (!word.startsWith("=")) return@mapNotNull null
                val separator = word.indexOf('=', startIndex = 1)
                if (separator <= 1) null else word.substring(1, separator) to word.substring(separator + 1)
            }.toMap()
        }
    }
}
