/*
 * Lists the ways the app can reach a device, each with a display label and the port it uses by
 * default; fromRaw turns stored text back into a method.
 */
package com.example.model

/**
 * How the app talks to a device for live status data.
 */
public enum class ConnectionMethod(public val displayName: String, public val defaultPort: Int) {
    ROUTEROS_API("RouterOS API (TCP)", 8728),
    HTTPS_REST("HTTPS REST API", 443),
    OLT_TELNET("OLT Telnet", 23),
    AVEIS_SWITCH_WEB("AVEIS L3 Switch (web)", 80),
    BDCOM_SWITCH_TELNET("BDCOM Switch (Telnet)", 23),
    OLT_WEB("OLT web interface (HTTP)", 80),
    VSOL_EPON_WEB("VSOL EPON legacy web (HTTP)", 80),
    SNMP_V2C("SNMPv2c (UDP)", 161),
    NONE("Passive / Unmanaged", 0);

    companion object {
        public fun fromRaw(raw: String?): ConnectionMethod {
            // Compares enum names ignoring case, so "snmp_v2c" gives SNMP_V2C; null or unmatched
            // text gives NONE.
            return entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: NONE
        }
    }
}
