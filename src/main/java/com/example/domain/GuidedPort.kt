/*
 * Describes an asset's ports by name, kind and use, either read from the asset's stored port
 * profile or guessed from its port names, and checks whether two ports can be joined by a given
 * cable medium. A profile is text with one name|kind|use line per port, written by encode and read
 * back by decode.
 */
package com.example.domain

import com.example.model.AssetType
import com.example.model.NetworkAsset

data class GuidedPort(val name: String, val kind: PortKind, val use: String = "Unused") {
    companion object {

        /**
         * Example: a port ge1 of kind COPPER with the default use becomes the line
         * ge1|COPPER|Unused.
         */
        fun encode(ports: List<GuidedPort>) = ports.joinToString("\n") { "${it.name}|${it.kind.name}|${it.use}" }

        fun decode(text: String): List<GuidedPort> = text.lineSequence().mapNotNull { line ->
            val fields = line.split('|')
            val kind = PortKind.entries.firstOrNull { it.name == fields.getOrNull(1) }
            // Lines with a missing or unknown kind name or a blank port name are dropped; a
            // missing third field becomes Unused and extra fields are ignored.
            if (kind == null || fields.first().isBlank()) null
            else GuidedPort(fields.first(), kind, fields.getOrElse(2) { "Unused" })
        }.toList()

        fun forAsset(asset: NetworkAsset): List<GuidedPort> {
            // A stored profile wins even when it decodes to an empty list; only a null profile
            // falls back to guessing from port names.
            asset.portProfile?.let(::decode)?.let { return it }
            return asset.availablePorts().map { port ->
                val kind = when {
                    asset.parsedType.isPassivePlant() -> PortKind.FIBER
                    port.startsWith("PON", true) -> PortKind.PON
                    port.startsWith("sfp", true) || port.startsWith("Te", true) || port.startsWith("10GE") -> PortKind.OPTICAL
                    asset.parsedType == AssetType.OLT -> PortKind.COMBO
                    else -> PortKind.COPPER
                }
                GuidedPort(port, kind)
            }
        }

        fun canLink(a: GuidedPort, b: GuidedPort, medium: GuidedMedium): Boolean = when (medium) {
            GuidedMedium.COPPER -> listOf(a, b).all { it.kind in listOf(PortKind.COPPER, PortKind.COMBO) }
            GuidedMedium.OPTICAL -> listOf(a, b).all { it.kind in listOf(PortKind.OPTICAL, PortKind.COMBO, PortKind.SFP, PortKind.SFP_PLUS, PortKind.SFP28, PortKind.QSFP28) }
            // DAC also needs both ends or neither to be QSFP28, so a QSFP28 port never pairs with
            // an SFP28 port, and COMBO and SFP ports are refused.
            GuidedMedium.DAC -> listOf(a, b).all { it.kind in listOf(PortKind.OPTICAL, PortKind.SFP_PLUS, PortKind.SFP28, PortKind.QSFP28) } &&
                (a.kind == PortKind.QSFP28) == (b.kind == PortKind.QSFP28)
        }
    }
}
