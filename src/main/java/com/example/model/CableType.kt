/*
 * Lists cable kinds with a display label and default core count; fromRaw maps stored names back to
 * a kind, ignoring case.
 */
package com.example.model

enum class CableType(val displayName: String, val defaultCores: Int) {
    BACKBONE("Backbone Trunk", 48),
    FEEDER("Feeder Cable", 24),
    DISTRIBUTION("Distribution Cable", 12),
    DROP("Drop Cable", 2);

    companion object {
        /**
         * Null or unmatched text yields DISTRIBUTION rather than failing.
         */
        fun fromRaw(raw: String?): CableType = entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: DISTRIBUTION
    }
}
