package com.example.model

enum class AssetType(val displayName: String, val shortCode: String, val defaultPorts: List<String> = emptyList()) {
    MIKROTIK_ROUTER("MikroTik Router", "RTR"),
    MANAGED_SWITCH("Managed Switch", "SW"),
    OLT("OLT", "OLT"),
    ODF("ODF", "ODF"),
    TJ_CLOSURE("TJ Closure", "TJ"),
    SPLITTER("Splitter", "SPL"),
    POLE("Pole", "POLE", listOf("PASS-1", "PASS-2")),
    HANDHOLE("Handhole", "HH", listOf("PASS-1", "PASS-2")),
    POP("POP", "POP", listOf("UPLINK-1", "UPLINK-2")),
    ONU("ONU", "ONU", listOf("PON-RX", "LAN-1", "LAN-2", "LAN-3", "LAN-4")),
    CUSTOMER_ENDPOINT("Customer Endpoint", "CPE", listOf("LAN-1"));

    /** Fiber plant with no electronics: frames, closures, splitters, poles and handholes. */
    fun isPassivePlant(): Boolean = this == ODF || this == TJ_CLOSURE || this == SPLITTER || this == POLE || this == HANDHOLE

    /** Active equipment that can be monitored: routers, switches, OLTs and ONUs. */
    fun isManagedEquipment(): Boolean = this == MIKROTIK_ROUTER || this == MANAGED_SWITCH || this == OLT || this == ONU

    companion object {
        /**
         * Matches the constant name ignoring case; null or unknown text gives POLE, the
         * NetworkAsset default.
         */
        fun fromRaw(raw: String?): AssetType = entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: POLE
    }
}
