package com.example.model

// One ONU from the OLT inventory. `rxDbm` may be null when unknown.
data class OltInventoryOnu(
    val port: String,
    val identifier: String,
    val online: Boolean,
    val mac: String?,
    val rxDbm: Double?,
    val distanceMeters: Int?,
    val serial: String? = null,
    val learnedMacs: Set<String> = emptySet()
)
