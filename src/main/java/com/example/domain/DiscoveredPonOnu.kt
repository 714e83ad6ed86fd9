package com.example.domain

/**
 * One ONT registered on a PON port.
 */
data class DiscoveredPonOnu(
    val index: String,       // "4.22" or "1/2:5"
    val online: Boolean,
    val mac: String? = null,
    val rxDbm: Double? = null,
    val distanceMeters: Int? = null,
    val serial: String? = null,
    val learnedMacs: Set<String> = emptySet(),
) {
    /** Short label: the ONT id without slot/port. */
    val label: String get() = "ONU " + index.substringAfterLast('.').substringAfterLast(':')
}
