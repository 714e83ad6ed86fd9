/*
 * Logs in to an OLT's web management interface over HTTP, reads the ONUs on its PON ports and logs
 * out again, using one of three request schemes chosen by the driver. inventory maps the requested
 * port names to port numbers, authenticates, then reads and parses each port's ONU list, and for
 * online ONUs adds learned MACs or receive power where the scheme offers them. Every exchange goes
 * through request, which shares the instance's cookie list and token, so the login call must come
 * before the data calls on the same instance. The companion parsers turn raw markup into
 * DiscoveredPonOnu records and throw on pages they cannot recognize.
 */
package com.example.telemetry

import com.example.domain.DiscoveredPonOnu
import com.example.domain.OltDriver
import com.example.model.NetworkAsset
import com.example.security.DeviceCredentials
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONObject

/**
 * Holds per-session state (cookies and token), so each instance serves one login session against
 * one device.
 */
internal class VendorWebInventory(asset: NetworkAsset, private val driver: OltDriver) {
    /**
     * Every path is resolved against this plain-HTTP root; a missing port falls back to 80.
     */
    private val base = HttpUrl.Builder()
        .scheme("http")
        .host(asset.managementAddress.orEmpty())
        .port((asset.managementPort ?: 80L).toInt())
        .build()
    /**
     * Session cookies written by the jar below and read by request's login check, which treats a
     * non-empty list as a successful login.
     */
    private val cookies = mutableListOf<Cookie>()
    /**
     * Derived from the shared client so it keeps that client's timeouts and no-redirect setting,
     * with its own cookie jar per instance.
     */
    private val client = shared.newBuilder()
        .cookieJar(object : CookieJar {
            // Keep at most one cookie per name, path and domain.
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = cookies.forEach { cookie ->
                this@VendorWebInventory.cookies.removeAll {
                    it.name == cookie.name && it.path == cookie.path && it.domain == cookie.domain
                }
                this@VendorWebInventory.cookies += cookie
            }

            // Expired cookies stay in the list but are filtered out when each request is sent.
            override fun loadForRequest(url: HttpUrl) = cookies.filter {
                it.matches(url) && it.expiresAt > System.currentTimeMillis()
            }
        })
        .build()
    /**
     * Empty until a login response carries an x-token header; while it is non-blank, every later
     * request sends it back.
     */
    private var token = ""

    private fun request(
        path: String,
        form: RequestBody? = null,
        login: Boolean = false,
        referrer: String? = null,
    ): String {
        // checkNotNull throws IllegalStateException if the path cannot be resolved against the
        // base URL.
        val request = Request.Builder().url(checkNotNull(base.resolve(path))).apply {
            // A referrer makes the request look like an in-page XMLHttpRequest sent from that
            // page.
            if (referrer != null) {
                header("Referer", checkNotNull(base.resolve(referrer)).toString())
                header("X-Requested-With", "XMLHttpRequest")
            }
            if (form != null) post(form)
            if (token.isNotBlank()) header("x-token", token)
        }.build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful && (!login || !response.isRedirect || cookies.isEmpty())) {
                error("OLT web interface returned HTTP ${response.code}")
            }
            // Only login calls overwrite the token, so an empty header clears it.
            if (login) token = response.header("x-token").orEmpty()
            // Peeking one byte past the limit detects an oversized body without reading all of it:
            // a 4,194,304-byte body passes, and 4,194,305 bytes fail.
            val body = response.peekBody(maximumBytes + 1)
            check(body.contentLength() <= maximumBytes) { "OLT web response was too large." }
            return body.string()
        }
    }

    fun inventory(credentials: DeviceCredentials?, requested: List<String>): Map<String, List<DiscoveredPonOnu>> {
        requireNotNull(credentials) { "Save the OLT login under Connection." }
        // Keys are port numbers, values the original names; "EPON 0/3", "GPON1/1/3" and "3" all
        // map to 3, and a later duplicate replaces an earlier one.
        val ports = requested.associateBy { name ->
            Regex("""(?i)^(?:(?:E|G)?PON\s*)?(?:\d+/)*(\d+)$""").matchEntire(name.trim())
                ?.groupValues?.get(1)?.toInt() ?: error("Invalid PON name: $name")
        }
        // Once five seconds have passed, ONUs are still returned, but the per-ONU detail lookups
        // stop.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        return when (driver) {
            OltDriver.CORELINK_WEB -> {
                require(ports.isNotEmpty()) { "Add the physical PON ports to this OLT." }
                val auth = "${credentials.username}&${credentials.password}".encodeUtf8().base64()
                // Login success is judged only by this hidden field in the returned page.
                check(Regex("""name="method"\s+value="0"""")
                    .containsMatchIn(post("/", "set=login&user=$auth"))) {
                    "Corelink web login was rejected."
                }
                // The finally block logs out even when parsing fails, and runCatching keeps a
                // logout error from hiding the original result or exception.
                try {
                    ports.entries.associate { (port, name) ->
                        name to parseCorelink(post("/m/onu_info_maclist.htm?ponport=$port", "get=info&sysUnit=1&ponport=$port"), port)
                            .map {
                                if (!it.online || System.nanoTime() >= deadline) return@map it
                                // "EPON0/3:5" becomes the query id "0_3:5".
                                val entry = it.index.removePrefix("EPON").replace('/', '_')
                                val macsResponse = optionalRead {
                                    post("/m/onu_maclist.htm?ponport=$port&onuid=$entry", "get=onumaclist&sysUnit=1&ponport=$port&onuid=$entry")
                                }
                                // Pulls MAC-shaped tokens out of each mac attribute, so
                                // "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF", with duplicates
                                // dropped by the set.
                                val macs = Regex("""mac="([^"]*)"""")
                                    .findAll(macsResponse)
                                    .flatMap { Regex("""(?i)\b(?:[\da-f]{2}[:-]){5}[\da-f]{2}\b""").findAll(it.groupValues[1]) }
                                    .map { it.value.replace('-', ':').uppercase() }
                                    .toSet()
                                it.copy(learnedMacs = macs)
                            }
                    }
                } finally {
                    runCatching { post("/", "set=logout&sysUnit=1") }
                }
            }
            OltDriver.ITLINK_EPON -> {
                // Credentials are sent Base64-encoded; the real success signal is a session
                // cookie, checked on the next line.
                request("/cgi/login.php", FormBody.Builder()
                    .add("username", credentials.username.encodeUtf8().base64())
                    .add("passwd", credentials.password.encodeUtf8().base64())
                    .build(), login = true)
                check(cookies.isNotEmpty()) { "IT-LINK web login was rejected." }
                // The tree can list ports that were not requested; they are named "PON<number>"
                // and never get optical lookups.
                request("/cgi/home.php?isajax=1&page=ponlist&cardStatus=%5B1%5D&ponStatus=%5Bnull,1%5D").let(::parseTree)
                    .entries.associate { (port, onus) ->
                        val pon = ports[port] ?: "PON$port"
                        pon to onus.map {
                            // "EPON0/2:7" yields entry id "7".
                            val entry = it.index.substringAfterLast(':')
                            if (!it.online || port !in ports || System.nanoTime() >= deadline) return@map it
                            val page = optionalRead { request("/cgi/home.php?isajax=1&runtab=1&fun=onu&page=onuOpticalParameter&entryid=$entry") }
                            // Tags are stripped so the label and its value become adjacent text;
                            // "RxOpticalPower(dBm): -21.5" yields -21.5, and no match leaves rxDbm
                            // null.
                            val text = page.replace(Regex("<[^>]*>"), "")
                            val rx = Regex("""(?i)RxOpticalPower[^:]{0,16}:\s*(-?\d+(?:\.\d+)?)""")
                                .find(text)
                                ?.groupValues?.get(1)?.toDoubleOrNull()
                            it.copy(rxDbm = rx)
                        }
                    }
            }
            else -> {
                // The login key is the MD5 hex digest of "username:password".
                val loginJson = JSONObject().put("method", "set").put("param", JSONObject()
                    .put("name", credentials.username)
                    .put("key", "${credentials.username}:${credentials.password}".encodeUtf8().md5().hex())
                    .put("captcha_v", "")
                    .put("captcha_f", ""))
                val json = "application/json".toMediaType()
                val loginResult = request("/userlogin?form=login", loginJson.toString().toRequestBody(json), login = true)
                    .let(::JSONObject)
                // Both a success code and a token are required, because later requests
                // authenticate by sending that token back.
                check(loginResult.optInt("code") == 1 && token.isNotEmpty()) { "Integration E04 web login was rejected." }
                try {
                    // Walks every PON card the board reports, not only requested ones, with three
                    // JSON requests per card and no deadline.
                    fetchData("/board?info=pon").associate { card ->
                        val pon = card.getInt("port_id")
                        val onus = fetchData("/onu_allow_list?port_id=$pon")
                        val optical = fetchData("/ponmgmt?form=optical_onu&port_id=$pon").associateBy { it.getInt("onu_id") }
                        (ports[pon] ?: "PON$pon") to onus.map { onu ->
                            val onuId = onu.getInt("onu_id")
                            val isOnline = onu.getString("status").equals("online", ignoreCase = true)
                            // Takes the first number in the power text, so "-19.8 dBm" yields
                            // -19.8; offline ONUs get null.
                            val rx = optical[onuId]?.optString("receive_power")
                                ?.let { Regex("-?\\d+(?:\\.\\d+)?").find(it)?.value?.toDoubleOrNull() }
                            DiscoveredPonOnu("EPON0/$pon:$onuId", isOnline, onu.getString("macaddr"), if (isOnline) rx else null)
                        }
                    }
                } finally {
                    runCatching {
                        val logout = JSONObject().put("method", "set")
                            .put("param", JSONObject().put("name", credentials.username)).toString()
                        request("/userlogin?form=logout", logout.toRequestBody(json))
                    }
                }
            }
        }
    }

    /**
     * Every request in the sw.cgi scheme posts to one endpoint; the referrer page selects the
     * Referer header.
     */
    private fun post(referrer: String, body: String) =
        request("/sw.cgi", body.toRequestBody("uni_mars_ap".toMediaType()), referrer = referrer)

    /**
     * Fails unless the reply carries code 1; a missing data array throws JSONException.
     */
    private fun fetchData(path: String): List<JSONObject> {
        val root = JSONObject(request(path))
        check(root.optInt("code") == 1) { "E04 inventory request failed." }
        val data = root.getJSONArray("data")
        return (0 until data.length()).map { data.getJSONObject(it) }
    }

    // Best-effort read: transport and HTTP failures yield an empty page.
    private inline fun optionalRead(block: () -> String): String =
        try {
            block()
        } catch (e: IOException) {
            ""
        } catch (e: IllegalStateException) {
            ""
        }

    companion object {
        /**
         * 4 MiB, i.e. 4,194,304 bytes.
         */
        private const val maximumBytes = 4L * 1024L * 1024L
        private val shared = OkHttpClient.Builder()
            .followRedirects(false)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
        /**
         * Matches each port header in the tree page and captures the port number.
         */
        private val section = Regex("""(?i)<div\s+class="li-ul"\s+id="subonu(\d+)"""")
        /**
         * Captures the row id, the bracketed MAC in its title and the row's inner markup, matching
         * case-insensitively and across line breaks.
         */
        private val entry = Regex("""(?is)<li\s+id=(\d+)\s+title=[^\s>]*?\[([\da-f]{2}(?::[\da-f]{2}){5})\][^>]*>(.*?)</li>""")

        /**
         * Requires both xml tags so that a truncated page fails instead of yielding a short list;
         * any one malformed record fails the whole port.
         */
        internal fun parseCorelink(xml: String, port: Int): List<DiscoveredPonOnu> {
            check("<xml" in xml.lowercase() && "</xml>" in xml.lowercase()) {
                "Incomplete Corelink web inventory."
            }
            return Regex("""onu="([^"]*)"""").findAll(xml).map { match ->
                val fields = match.groupValues[1].split(',').map(String::trim)
                // A record like "0/3:5,…,aa:bb:cc:dd:ee:ff,up,…" must have at least 16 fields, the
                // requested port in its index and a MAC third; field 15 holds the receive power.
                check(
                    fields.size >= 16 &&
                        fields[0].matches(Regex("""\d+/$port:\d+""")) &&
                        fields[2].matches(Regex("""(?i)(?:[\da-f]{2}:){5}[\da-f]{2}"""))
                ) { "Invalid Corelink ONU record." }
                val online = fields[3].equals("up", ignoreCase = true)
                DiscoveredPonOnu(
                    index = "EPON${fields[0]}",
                    online = online,
                    mac = fields[2].uppercase(),
                    rxDbm = if (online) fields[15].toDoubleOrNull() else null,
                )
            }.toList()
        }

        internal fun parseTree(html: String): Map<Int, List<DiscoveredPonOnu>> {
            val sections = section.findAll(html).toList()
            check(sections.isNotEmpty()) { "IT-LINK returned no recognizable PON tree." }
            return sections.mapIndexed { index, section ->
                val port = section.groupValues[1].toInt()
                // A section's body runs from the end of its header to the next header, or to the
                // end of the page for the last one.
                val body = html.substring(section.range.last + 1, sections.getOrNull(index + 1)?.range?.first ?: html.length)
                val onus = entry.findAll(body).map { result ->
                    DiscoveredPonOnu(
                        index = "EPON0/$port:${result.groupValues[1]}",
                        online = "li2-img2" in result.groupValues[3],
                        mac = result.groupValues[2].uppercase(),
                    )
                }.toList()
                // An empty port is accepted only if its body has no row markers; markers with no
                // parsed rows mean the row format is not recognized.
                check(onus.isNotEmpty() || "li2-img" !in body) { "Unrecognized IT-LINK ONU rows on PON $port." }
                port to onus
            }.toMap()
        }
    }
}
