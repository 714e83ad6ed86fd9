/*
 * Models a network asset read from Firestore and builds the field maps used to write it back.
 * parsedType and parsedMethod turn the raw strings into enums, which availablePorts and both write
 * maps rely on. toCreateMap and toUpdateMap clean the same fields the same way, drop nulls and
 * stamp updatedAt with server time; only the create map sets ownerId and createdAt.
 */
package com.example.model

import com.example.domain.GuidedPort
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every parameter has a default, giving the no-argument constructor Firestore needs to read
 * documents; undeclared document fields are ignored instead of failing the read, and id is filled
 * from the document ID.
 */
@IgnoreExtraProperties
data class NetworkAsset(
    @DocumentId val id: String = "",
    val name: String = "",
    val assetType: String = "POLE",
    val popId: String = "",
    val vendor: String? = null,
    val model: String? = null,
    val firmware: String? = null,
    val managementAddress: String? = null,
    val managementPort: Long? = null,
    val connectionMethod: String = "NONE",
    val serialNumber: String? = null,
    val onuSnmpIndex: String? = null,
    val portProfile: String? = null,
    val locationKnown: Boolean? = null,
    val splitterRatio: String? = null,
    val portCount: Long = 0L,
    val latitude: Double = 37.7749,
    val longitude: Double = -122.4194,
    val diagramX: Double = 0.0,
    val diagramY: Double = 0.0,
    val notes: String? = null,
    val ownerId: String = "",
    val updatedBy: String = "",
    val version: Long = 1L,
    val memberUids: List<String> = emptyList(),
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null,
    val oltDriverId: String? = null
) {
    /**
     * Recomputed on each access; the write maps store this parsed name rather than the raw string.
     */
    val parsedType: AssetType get() = AssetType.fromRaw(assetType)
    val parsedMethod: ConnectionMethod get() = ConnectionMethod.fromRaw(connectionMethod)

    /**
     * Names come from a decoded portProfile if set, else a per-type generator, else the type's
     * defaultPorts. Generators clamp portCount to a range, so a count of 0 still yields ports.
     */
    fun availablePorts(): List<String> {
        val requestedCount = portCount.toInt()
        // A guided port profile, when set, takes precedence over both the
        // type-based generators below and bare portCount.
        portProfile?.let { return GuidedPort.decode(it).map(GuidedPort::name) }
        return when (parsedType) {
            // Example: portCount 8 gives IN then OUT-1 to OUT-8, nine names; portCount 0 is raised
            // to 2, giving IN, OUT-1, OUT-2.
            AssetType.SPLITTER -> listOf("IN") + (1..requestedCount.coerceIn(2, 512)).map { "OUT-$it" }
            // Two uplinks come first, then at least 4 PON ports, so portCount 2 still gives PON
            // 0/1 to PON 0/4.
            AssetType.OLT -> listOf("10GE 0/0/1", "GE 0/0/2") + (1..requestedCount.coerceIn(4, 32)).map { "PON 0/$it" }
            // With the cap at 48, padStart keeps every name two digits wide, ODF-01 to ODF-48.
            AssetType.ODF -> (1..requestedCount.coerceIn(6, 48)).map { "ODF-${it.toString().padStart(2, '0')}" }
            AssetType.TJ_CLOSURE -> (1..requestedCount.coerceIn(4, 48)).map { "SPLICE-$it" }
            // Managed switch / MikroTik router — access ports plus uplinks.
            AssetType.MANAGED_SWITCH -> (1..requestedCount.coerceIn(4, 48)).map { "Gi1/0/$it" } + listOf("Te1/0/1", "Te1/0/2")
            // Uplinks lead here, whereas the switch generator above appends its uplinks after the
            // access ports.
            AssetType.MIKROTIK_ROUTER -> listOf("sfp-sfpplus1", "sfp-sfpplus2") + (1..requestedCount.coerceIn(4, 24)).map { "ether$it" }
            else -> parsedType.defaultPorts
        }
    }

    /**
     * Optional strings are trimmed, cut to a cap and nulled if blank; the filter then removes
     * every null entry, so those keys are absent and the non-null assertion cannot fail. A blank
     * ownerId falls back to the editor.
     */
    fun toCreateMap(editorUid: String): Map<String, Any> = mutableMapOf<String, Any?>(
        "name" to name.trim().take(80),
        "assetType" to parsedType.name,
        "popId" to popId,
        "vendor" to vendor?.trim()?.take(60)?.takeIf(String::isNotBlank),
        "model" to model?.trim()?.take(60)?.takeIf(String::isNotBlank),
        "firmware" to firmware?.trim()?.take(60)?.takeIf(String::isNotBlank),
        "managementAddress" to managementAddress?.trim()?.take(120)?.takeIf(String::isNotBlank),
        "managementPort" to managementPort?.coerceIn(0, 65535),
        "connectionMethod" to parsedMethod.name,
        "serialNumber" to serialNumber?.trim()?.take(64)?.takeIf(String::isNotBlank),
        "onuSnmpIndex" to onuSnmpIndex,
        "portProfile" to portProfile,
        "locationKnown" to locationKnown,
        "splitterRatio" to splitterRatio?.trim()?.take(24)?.takeIf(String::isNotBlank),
        "portCount" to portCount.coerceIn(0, 512),
        "latitude" to latitude.coerceIn(-90.0, 90.0),
        "longitude" to longitude.coerceIn(-180.0, 180.0),
        "diagramX" to diagramX.coerceIn(-10_000.0, 10_000.0),
        "diagramY" to diagramY.coerceIn(-10_000.0, 10_000.0),
        "notes" to notes?.trim()?.take(300)?.takeIf(String::isNotBlank),
        "ownerId" to ownerId.ifBlank { editorUid },
        "updatedBy" to editorUid,
        "version" to version.coerceAtLeast(1),
        "memberUids" to memberUids.distinct().take(50),
        "createdAt" to FieldValue.serverTimestamp(),
        "updatedAt" to FieldValue.serverTimestamp()
    ).filterValues { it != null }.mapValues { it.value!! }

    /**
     * Same cleaning as toCreateMap, but version comes from the caller's nextVersion, clamped to at
     * least 1, and the map has no ownerId or createdAt keys.
     */
    fun toUpdateMap(editorUid: String, nextVersion: Long): Map<String, Any> = mutableMapOf<String, Any?>(
        "name" to name.trim().take(80),
        "assetType" to parsedType.name,
        "popId" to popId,
        "vendor" to vendor?.trim()?.take(60)?.takeIf(String::isNotBlank),
        "model" to model?.trim()?.take(60)?.takeIf(String::isNotBlank),
        "firmware" to firmware?.trim()?.take(60)?.takeIf(String::isNotBlank),
        "managementAddress" to managementAddress?.trim()?.take(120)?.takeIf(String::isNotBlank),
        "managementPort" to managementPort?.coerceIn(0, 65535),
        "connectionMethod" to parsedMethod.name,
        "serialNumber" to serialNumber?.trim()?.take(64)?.takeIf(String::isNotBlank),
        "onuSnmpIndex" to onuSnmpIndex,
        "portProfile" to portProfile,
        "locationKnown" to locationKnown,
        "splitterRatio" to splitterRatio?.trim()?.take(24)?.takeIf(String::isNotBlank),
        "portCount" to portCount.coerceIn(0, 512),
        "latitude" to latitude.coerceIn(-90.0, 90.0),
        "longitude" to longitude.coerceIn(-180.0, 180.0),
        "diagramX" to diagramX.coerceIn(-10_000.0, 10_000.0),
        "diagramY" to diagramY.coerceIn(-10_000.0, 10_000.0),
        "notes" to notes?.trim()?.take(300)?.takeIf(String::isNotBlank),
        "updatedBy" to editorUid,
        "version" to nextVersion.coerceAtLeast(1),
        "memberUids" to memberUids.distinct().take(50),
        "updatedAt" to FieldValue.serverTimestamp()
    ).filterValues { it != null }.mapValues { it.value!! }

}
