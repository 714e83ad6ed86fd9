/*
 * Reads the ONUs of one EPON port from a VSOL OLT web interface and adds optical and distance
 * readings for the online ones. discover normalises the PON name and opens a Session, whose login
 * must run before any ponPage call because the cookies it stores carry the login. It then posts to
 * the authorization page, parses the rows into DiscoveredPonOnu entries, and merges the optical
 * and status pages into them. Those two extra pages are optional. Parsing strips tags from tr/td
 * cells using regular expressions.
 */
package com.example.telemetry

import com.example.domain.DiscoveredPonOnu
import com.example.model.NetworkAsset
import com.example.security.DeviceCredentials
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class VsolEponWebAdapter {
    suspend fun discover(asset: NetworkAsset, credentials: DeviceCredentials?, ponName: String): List<DiscoveredPonOnu> = withContext(Dispatchers.IO) {
        // Examples: "EPON 3" becomes "3" and then "0/3". "PON0/2" stays "0/2". "1/1" passes
        // through unchanged and fails the require below.
        val pon = ponName.trim().replace(Regex("(?i)^(EPON|PON)\\s*"), "").let { if (it.matches(Regex("[1-4]"))) "0/$it" else it }
        require(pon.matches(Regex("0/[1-4]"))) { "The legacy VSOL web driver expects a PON named EPON 0/1 through EPON 0/4." }
        val session = Session(asset, credentials).also(Session::login)
        val port = pon.substringAfter('/')
        val onuHtml = session.ponPage("onuauthinfo.html", port, auth = true)
        // A page with neither an ONU identity nor an ONU-ID header is an error rather than an
        // empty port.
        check(identity.containsMatchIn(onuHtml) || onuHtml.contains("ONU-ID", true)) { "Could not read the VSOL ONU table. Check the web login and firmware." }
        // The early return skips both extra page loads when no ONU belongs to this PON.
        val onus = parsePon(onuHtml, pon); if (onus.isEmpty()) return@withContext onus
        val optical = optionalTable { session.ponPage("onuopmdiag.html", port, auth = false) }
        val status = optionalTable { session.ponPage("onustatusinfo.html", port, auth = false) }
        // Both tables are keyed by their uppercased first cell, which matches the uppercased index
        // from parsePon. Optical column 6 gives rxDbm and status column 3 gives distance. A
        // non-finite rx or a distance of zero or less becomes null. Offline ONUs are returned as
        // parsed.
        onus.map { onu -> if (!onu.online) onu else onu.copy(rxDbm = optical[onu.index]?.getOrNull(6)?.toDoubleOrNull()?.takeIf { it.isFinite() }, distanceMeters = status[onu.index]?.getOrNull(3)?.toIntOrNull()?.takeIf { it > 0 }) }
    }

    // A page that fails to load or parse yields an empty table, leaving its telemetry null.
    private inline fun optionalTable(read: () -> String): Map<String, List<String>> = try {
        // Empty rows are dropped so first() cannot throw. If two rows share a key, associateBy
        // keeps the last one.
        table(read()).filter { it.isNotEmpty() }.associateBy { it.first().uppercase(Locale.ROOT) }
    } catch (e: IOException) {
        emptyMap()
    } catch (e: IllegalStateException) {
        emptyMap()
    }

    private class Session(asset: NetworkAsset, private val credentials: DeviceCredentials?) {
        private val base = HttpUrl.Builder().scheme("http")
            .host((asset.managementAddress?.trim() ?: throw IllegalStateException("Enter the OLT web address.")).ifEmpty { throw IllegalStateException("Enter the OLT web address.") })
            .port((asset.managementPort ?: 80L).toInt()).build()
        /**
         * Keying by name, domain and path lets a cookie that is set again replace the stored one.
         */
        private val cookieStore = linkedMapOf<Triple<String, String, String>, Cookie>()
        private val http = OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(false)
            .cookieJar(object : CookieJar {
                override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = cookies.forEach { cookieStore[Triple(it.name, it.domain, it.path)] = it }
                // Expired cookies stay in the store but are skipped when a request is built.
                override fun loadForRequest(url: HttpUrl) = cookieStore.values.filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) }
            }).build()

        fun login() {
            // A null credential, a blank username or an empty password fails before any request is
            // sent.
            val saved = credentials.takeIf { it != null && it.username.isNotBlank() && it.password.isNotEmpty() }
                ?: throw IllegalStateException("Save the OLT web username and password under Connection.")
            // The GET runs first, so any cookie it sets is stored before the credentials are
            // posted.
            request("login.html")
            // Only this call may accept a redirect answer.
            request("main.html", FormBody.Builder().add("user", saved.username).add("pass", saved.password).add("button", "Submit").build(), allowRedirect = true)
        }

        fun ponPage(page: String, port: String, auth: Boolean): String {
            val body = FormBody.Builder().add("select", port).add("port_refresh", "Refresh")
            // Only the authorization page sends onutype=0.
            if (auth) body.add("onutype", "0"); return request(page, body.build())
        }

        private fun request(page: String, form: FormBody? = null, allowRedirect: Boolean = false): String {
            val url = base.newBuilder().addPathSegment("device").addPathSegment(page).build()
            val req = Request.Builder().url(url).apply { header("Connection", "close"); form?.let { post(it) } }.build()
            return http.newCall(req).execute().use { resp ->
                val redirect = resp.header("Location")?.let(url::resolve)
                // A redirect passes only when it targets the same scheme, host and port. Any other
                // non-2xx status throws IllegalStateException, which optionalTable turns into an
                // empty table.
                if (!resp.isSuccessful && !(allowRedirect && resp.isRedirect && redirect?.host == url.host && redirect.port == url.port && redirect.scheme == url.scheme)) throw IllegalStateException("The VSOL web interface returned HTTP ${resp.code}.")
                // At most 2 MiB of the body is read, so a larger page is cut off.
                resp.peekBody(2 * 1024 * 1024).string()
            }
        }
    }

    companion object {
        private val rows = Regex("(?is)<tr\\b[^>]*>(.*?)</tr\\s*>")
        private val cells = Regex("(?is)<td\\b[^>]*>(.*?)</td\\s*>")
        private val tags = Regex("<[^>]*>")
        /**
         * Group 1 is the PON, so "EPON0/1:5" yields "0/1".
         */
        private val identity = Regex("(?i)EPON(\\d+/\\d+):\\d+")
        private val mac = Regex("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}")
        private fun table(html: String) = rows.findAll(html).map { row ->
            cells.findAll(row.groupValues[1]).map { it.groupValues[1].replace(tags, "").replace("&nbsp;", " ").trim() }.toList()
        }
        internal fun parsePon(html: String, pon: String): List<DiscoveredPonOnu> = table(html).mapNotNull { c ->
            if (c.size < 7) return@mapNotNull null
            // matchEntire needs the whole cell to match, and rows from other ports are dropped.
            val parsed = identity.matchEntire(c[0])?.takeIf { it.groupValues[1] == pon } ?: return@mapNotNull null
            val status = c[1].lowercase(Locale.ROOT).takeIf { it == "online" || it == "offline" } ?: return@mapNotNull null
            // The MAC is kept only when it is six colon-separated hex pairs; otherwise it is null.
            DiscoveredPonOnu(parsed.value.uppercase(Locale.ROOT), status == "online", c[2].uppercase(Locale.ROOT).takeIf(mac::matches))
        }.distinctBy { it.index }.toList()
    }
}
