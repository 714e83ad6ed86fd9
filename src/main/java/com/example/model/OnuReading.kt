/*
 * Holds one reading for an ONU, linked to its OLT asset and PON port. Optical levels default to
 * Unavailable, the disconnect reason defaults to Unavailable with a note, and the SNMP index
 * defaults to null.
 */
package com.example.model

data class OnuReading(
    val onuAssetId: String,
    val serialNumber: String,
    val oltAssetId: String,
    val ponPort: String,
    val online: Boolean,
    val observedAtMs: Long,
    val source: ReadingSource,
    val rxOpticalDbm: MetricValue<Double> = MetricValue.Unavailable(),
    val txOpticalDbm: MetricValue<Double> = MetricValue.Unavailable(),
    val disconnectReason: MetricValue<String> = MetricValue.Unavailable("Not reported by OLT"),
    val snmpIndex: String? = null
)
