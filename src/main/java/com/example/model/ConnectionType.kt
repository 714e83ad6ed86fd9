/*
 * Lists the kinds of link with display labels; fromRaw maps stored names ignoring case, giving
 * FIBER_CORE for null or unknown text.
 */
package com.example.model

enum class ConnectionType(val displayName: String) {
    PATCH("Patch Cord"),
    FIBER_CORE("Fiber Core"),
    SPLICE("Fusion Splice"),
    SPLITTER_DROP("Splitter Drop");

    companion object {
        fun fromRaw(raw: String?): ConnectionType = entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: FIBER_CORE
    }
}
