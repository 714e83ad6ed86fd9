/*
 * Reads per-port link state and speed from switches as SwitchPortMetric lists. BDCOM telnet
 * devices go to a separate adapter, and parseBdcom turns a BDCOM interface table into metrics.
 * AVEIS devices are read over HTTP through one cached Session per device, address and credential
 * set, which holds a login token and a cool-down. Its mutex lets one read at a time log in and
 * fetch.
 */
package com.example.telemetry

import com.example.model.ConnectionMethod
import com.example.model.NetworkAsset
import com.example.model.SwitchPortMetric
import com.example.security.DeviceCredentials
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/** Reads per-port status from AVEIS switches (web API) and BDCOM switches (telnet). */
class VendorSwitchPorts {
    /**
     * Redirects are not followed, so a 3xx reply fails the isSuccessful checks; each call is
     * capped at 15 seconds.
     */
    private val http = OkHttpClient.Builder().followRedirects(false).callTimeout(15, TimeUnit.SECONDS).build()
    private val sessions = ConcurrentHashMap<String, Session>()
    fun supports(asset: NetworkAsset) = asset.parsedMethod == ConnectionMethod.AVEIS_SWITCH_WEB || asset.parsedMethod == ConnectionMethod.BDCOM_SWITCH_TELNET

    suspend fun read(asset: NetworkAsset, creds: DeviceCredentials?): List<SwitchPortMetric> {
        if (asset.parsedMethod == ConnectionMethod.BDCOM_SWITCH_TELNET) return VsolEponTelnetAdapter().bdcomSwitchPorts(asset, creds)
        require(creds != null) { "Enter the switch username and password." }
        val base = HttpUrl.Builder().scheme("http").host(asset.managementAddress ?: "").port((asset.managementPort ?: 80L).toInt()).build()
        // One login session per device, address and credential set
        val key = listOf(asset.id, base.toString(), creds.username, creds.password).joinToString("\u0000").encodeUtf8().sha256().hex()
        val session = sessions.getOrPut(key) { Session() }
        return withContext(Dispatchers.IO) {
            // Holding the lock across login and fetch stops two concurrent reads from both logging
            // in or using a token while it is being reset.
            session.lock.withLock {
                if (session.token.isEmpty()) {
                    // Login is allowed when no deadline is set or five minutes have passed since
                    // the last failed attempt.
                    check(System.nanoTime() >= session.retryAfter || session.retryAfter == 0L) { "Switch login cooling down. Check the saved credentials." }
                    val payload = JSONObject().put("name", creds.username).put("key", "${creds.username}:${creds.password}".encodeUtf8().md5().hex()).put("value", creds.password.encodeUtf8().base64()).put("captcha_v", "").put("captcha_f", "")
                    val url = base.resolve("/userlogin?form=login") ?: error("Required value was null.")
                    val login = Request.Builder().url(url).post(JSONObject().put("method", "set").put("param", payload).toString().toRequestBody("application/json".toMediaType())).build()
                    // The deadline is set before the call and cleared only once a token is stored,
                    // so any failure or exception keeps the cool-down.
                    session.retryAfter = System.nanoTime() + TimeUnit.MINUTES.toNanos(5)
                    http.newCall(login).execute().use { r ->
                        check(r.isSuccessful) { "AVEIS switch login failed." }; check(JSONObject(r.peekBody(65536).string()).optInt("code") == 1) { "AVEIS switch login failed." }
                        session.token = r.header("x-token")?.takeIf { it.isNotBlank() } ?: error("Switch returned no session token."); session.retryAfter = 0
                    }
                }
                val url = base.resolve("/switch_port?form=portlist_info") ?: error("Required value was null.")
                val req = Request.Builder().url(url).header("x-token", session.token).build()
                http.newCall(req).execute().use { r ->
                    if (r.code in setOf(401, 403)) session.token = ""; check(r.isSuccessful) { "Switch returned HTTP ${r.code}" }
                    // A body code of 0 also forces a fresh login; only code 1 is accepted.
                    val root = JSONObject(r.peekBody(1_048_576).string()); if (root.optInt("code") == 0) session.token = ""; check(root.optInt("code") == 1) { "Switch refused the port inventory request." }
                    // Port id 3 becomes XGE03; a down port shows a dash, int_speed 1000 shows 1000
                    // Mbps, and int_speed 0 falls back to the speed text.
                    val data = root.getJSONArray("data"); (0 until data.length()).map { i -> val e = data.getJSONObject(i); val up = e.getInt("link_status") == 1; val mbps = e.optInt("int_speed"); SwitchPortMetric("XGE" + e.getInt("port_id").toString().padStart(2, '0'), up, if (!up) "—" else if (mbps > 0) "$mbps Mbps" else e.optString("speed", "—")) }
                }
            }
        }
    }
    /**
     * An empty token means not logged in; retryAfter is a nanoTime deadline, with 0 meaning none.
     */
    private class Session { val lock = Mutex(); var token = ""; var retryAfter = 0L }

    companion object {
        /**
         * Matches lines starting with a name such as tg0/1, then up or down, then full, half or
         * auto, and takes the next token as speed: "tg0/1 … up … full 10G" gives (tg0/1, true,
         * 10G). No match throws.
         */
        fun parseBdcom(table: String): List<SwitchPortMetric> = Regex("""(?im)^[ \t]*((?:g|tg|cg|f|te|xg)\d+(?:/\d+)+)[ \t]+[^\r\n]*?\b(up|down)[ \t]+[^\r\n]*?\b(full|half|auto)[ \t]+(\S+)""")
            .findAll(table).map { SwitchPortMetric(it.groupValues[1], it.groupValues[2].equals("up", true), it.groupValues[4]) }.toList()
            .ifEmpty { error("No recognizable physical switch ports in the BDCOM interface table.") }
    }
}
