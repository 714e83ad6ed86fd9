/*
 * Supplies fixed catalogues of equipment models, each with an ordered list of named and typed
 * ports, and parses typed coordinate text into a GeoPoint. models picks one of three private
 * builders by asset type. The builders compose port lists from the shared ports helper and from
 * local factory functions. Each call builds fresh lists, and no mutable state is shared between
 * calls. Asset types other than router, managed switch and OLT give an empty list, and coordinates
 * works independently of the catalogues.
 */
package com.example.domain

import com.example.model.AssetType
import com.example.model.ConnectionMethod
import com.example.model.GeoPoint

/**
 * Guided shortlist of real-world equipment models, plus a parser for typed-in coordinates.
 */
object GuidedInventory {
    /**
     * Each builder receives as arguments the port kinds for its generic ports, and the returned
     * order is the order in which the builder lists its entries.
     */
    fun models(type: AssetType): List<GuidedDeviceModel> = when (type) {
        AssetType.MIKROTIK_ROUTER -> routerModels(PortKind.COPPER)
        AssetType.MANAGED_SWITCH -> switchModels(PortKind.COPPER)
        // These four kinds fill the PON, GE, SFP and SFP+ positions; the builder itself fixes the
        // management, combo and optical kinds.
        AssetType.OLT -> oltModels(PortKind.PON, PortKind.COPPER, PortKind.SFP, PortKind.SFP_PLUS)
        else -> emptyList()
    }

    // Numbered ports: prefix1..prefixN, empty when count is 0.
    private fun ports(prefix: String, count: Int, kind: PortKind): List<GuidedPort> =
        (1..count).map { GuidedPort("$prefix$it", kind) }

    /**
     * MikroTik router models. Port names follow RouterOS interface names: ether*, sfp*, sfp-sfpplus*,
     * combo*, sfp28-* and qsfp28-*.
     */
    private fun routerModels(copper: PortKind): List<GuidedDeviceModel> {
        // Copper ether ports always come first, numbered from 1, followed by the extra ports in
        // the order given; for example, hEX S gives ether1 to ether5 and then sfp1.
        fun router(name: String, count: Int, extra: List<GuidedPort> = emptyList()): GuidedDeviceModel =
            GuidedDeviceModel("MikroTik", name, ports("ether", count, copper) + extra)

        // CCR2116 gets ether1 to ether12, then ether13 as MANAGEMENT, then sfp-sfpplus1 to 4.
        // CCR2216 passes zero copper ports, so its only ether port is the management ether1,
        // followed by sfp28-1 to sfp28-12 and qsfp28-1 and qsfp28-2.
        return listOf(
            router("hEX (RB750Gr3)", 5),
            router("hEX S (RB760iGS)", 5, ports("sfp", 1, PortKind.SFP)),
            router("RB2011UiAS-RM", 10, ports("sfp", 1, PortKind.SFP)),
            router("RB3011UiAS-RM", 10, ports("sfp", 1, PortKind.SFP)),
            router("RB4011iGS+RM", 10, ports("sfp-sfpplus", 1, PortKind.SFP_PLUS)),
            router("RB5009UG+S+IN", 8, ports("sfp-sfpplus", 1, PortKind.SFP_PLUS)),
            router("RB5009UPr+S+IN", 8, ports("sfp-sfpplus", 1, PortKind.SFP_PLUS)),
            router(
                "CCR1009-7G-1C-1S+", 7,
                ports("combo", 1, PortKind.COMBO) + ports("sfp-sfpplus", 1, PortKind.SFP_PLUS)
            ),
            router("CCR1036-12G-4S", 12, ports("sfp", 4, PortKind.SFP)),
            router("CCR1036-8G-2S+", 8, ports("sfp-sfpplus", 2, PortKind.SFP_PLUS)),
            router("CCR2004-16G-2S+", 16, ports("sfp-sfpplus", 2, PortKind.SFP_PLUS)),
            router("CCR2004-16G-2S+PC", 16, ports("sfp-sfpplus", 2, PortKind.SFP_PLUS)),
            router(
                "CCR2004-1G-12S+2XS", 1,
                ports("sfp-sfpplus", 12, PortKind.SFP_PLUS) + ports("sfp28-", 2, PortKind.SFP28)
            ),
            router(
                "CCR2116-12G-4S+", 12,
                listOf(GuidedPort("ether13", PortKind.MANAGEMENT)) + ports("sfp-sfpplus", 4, PortKind.SFP_PLUS)
            ),
            router(
                "CCR2216-1G-12XS-2XQ", 0,
                listOf(GuidedPort("ether1", PortKind.MANAGEMENT)) +
                    ports("sfp28-", 12, PortKind.SFP28) +
                    ports("qsfp28-", 2, PortKind.QSFP28)
            )
        )
    }

    /**
     * Copper is used only for the numbered copper ports made by the sw helper; the three entries
     * built directly ignore it.
     */
    private fun switchModels(copper: PortKind): List<GuidedDeviceModel> {
        // The copper prefix depends on an exact vendor string match: MikroTik gets ether and every
        // other vendor gets GE, so Cisco CBS350-24T-4G yields GE1 to GE24 and then SFP1 to SFP4.
        // Models built through sw set no switchMethod.
        fun sw(vendor: String, model: String, ge: Int, extra: List<GuidedPort>): GuidedDeviceModel =
            GuidedDeviceModel(vendor, model, ports(if (vendor == "MikroTik") "ether" else "GE", ge, copper) + extra)

        // The first three entries bypass sw so they can set switchMethod. padStart gives two-digit
        // names XGE01 to XGE12, and BDCOM S5828 lists tg0/1 to tg0/24, cg0/1 to cg0/4, then a
        // single g0/0 management port.
        return listOf(
            GuidedDeviceModel(
                "AVEIS", "AV-SWITCH-10G12-L3", (1..12).map { GuidedPort("XGE${it.toString().padStart(2, '0')}", PortKind.SFP_PLUS) },
                switchMethod = ConnectionMethod.AVEIS_SWITCH_WEB
            ),
            GuidedDeviceModel(
                "HS Fiber / C-Data", "X7912", (1..12).map { GuidedPort("XGE${it.toString().padStart(2, '0')}", PortKind.SFP_PLUS) },
                switchMethod = ConnectionMethod.AVEIS_SWITCH_WEB
            ),
            GuidedDeviceModel(
                "BDCOM", "S5828",
                ports("tg0/", 24, PortKind.SFP_PLUS) + ports("cg0/", 4, PortKind.QSFP28) + GuidedPort("g0/0", PortKind.MANAGEMENT),
                switchMethod = ConnectionMethod.BDCOM_SWITCH_TELNET
            ),
            sw("MikroTik", "CRS305-1G-4S+IN", 1, ports("sfp-sfpplus", 4, PortKind.SFP_PLUS)),
            sw("MikroTik", "CRS309-1G-8S+IN", 1, ports("sfp-sfpplus", 8, PortKind.SFP_PLUS)),
            sw("MikroTik", "CRS317-1G-16S+RM", 1, ports("sfp-sfpplus", 16, PortKind.SFP_PLUS)),
            sw("MikroTik", "CRS326-24G-2S+RM", 24, ports("sfp-sfpplus", 2, PortKind.SFP_PLUS)),
            sw("MikroTik", "CRS328-24P-4S+RM", 24, ports("sfp-sfpplus", 4, PortKind.SFP_PLUS)),
            sw("Cisco", "CBS350-24T-4G", 24, ports("SFP", 4, PortKind.SFP)),
            sw("TP-Link", "TL-SG3210", 8, ports("SFP", 2, PortKind.SFP)),
            sw("TP-Link", "TL-SG3428", 24, ports("SFP", 4, PortKind.SFP)),
            sw("TP-Link", "TL-SG3428X", 24, ports("SFP+", 4, PortKind.SFP_PLUS)),
            sw("TP-Link", "TL-SG3452", 48, ports("SFP", 4, PortKind.SFP))
        )
    }

    private fun oltModels(
        pon: PortKind,
        ge: PortKind,
        sfp: PortKind,
        sfpPlus: PortKind
    ): List<GuidedDeviceModel> {
        // Ports are emitted in the fixed group order PON, GE, SFP, SFP+, MGMT, each group numbered
        // from 1. Every count defaults to 0, so an entry given only a driver, such as the Huawei
        // CLI chassis, has an empty port list.
        fun olt(
            vendor: String,
            model: String,
            driver: OltDriver,
            pons: Int = 0,
            ges: Int = 0,
            sfps: Int = 0,
            sfpPlusCount: Int = 0,
            mgmt: Int = 0
        ): GuidedDeviceModel = GuidedDeviceModel(
            vendor = vendor,
            name = model,
            oltDriver = driver,
            ports = ports("PON", pons, pon) +
                ports("GE", ges, ge) +
                ports("SFP", sfps, sfp) +
                ports("SFP+", sfpPlusCount, sfpPlus) +
                ports("MGMT", mgmt, PortKind.MANAGEMENT)
        )

        // VSOL GPON models; when strict, the SFP+ uplinks are reported as OPTICAL ports.
        fun vsol(
            model: String,
            ponCount: Int,
            geCount: Int,
            sfpCount: Int,
            sfpPlusCount: Int,
            strict: Boolean = false
        ): GuidedDeviceModel = GuidedDeviceModel(
            vendor = "VSOL",
            name = model,
            oltDriver = OltDriver.VSOL_GPON,
            ports = ports("PON", ponCount, pon) +
                ports("GE", geCount, ge) +
                ports("SFP", sfpCount, sfp) +
                ports("SFP+", sfpPlusCount, if (strict) PortKind.OPTICAL else sfpPlus)
        )

        // Add all supported olt definitions
        val list = mutableListOf<GuidedDeviceModel>()
        // Positional counts map to pons, ges, sfps, sfpPlusCount and mgmt: this entry gives PON1
        // to 8, GE1 to 4, SFP1 to 2, SFP+1 to 2 and MGMT1, 17 ports in all.
        list += olt("Atop", "PPSL-10G08", OltDriver.ATOP_PPSL, 8, 4, 2, 2, 1)
        list += olt("BDCOM", "P3310 EPON", OltDriver.BDCOM_EPON, 4, 4, 4, 0, 1)
        list += olt("BDCOM", "P3310C", OltDriver.BDCOM_EPON, 4)
        list += olt("BDCOM", "P3310D", OltDriver.BDCOM_EPON, 4)
        list += olt("BDCOM", "P3608", OltDriver.BDCOM_EPON, 8)
        list += olt("BDCOM", "P3600-08E", OltDriver.BDCOM_EPON, 8)
        // The GP3600 models call the constructor directly because the olt helper has no combo
        // group; their order is PON, SFP, Combo, SFP+, then one unnumbered MGMT port.
        list += GuidedDeviceModel(
            "BDCOM", "GP3600-08",
            ports("PON", 8, pon) + ports("SFP", 4, sfp) + ports("Combo", 4, PortKind.COMBO) + ports("SFP+", 4, sfpPlus) + GuidedPort("MGMT", PortKind.MANAGEMENT),
            OltDriver.BDCOM_GPON
        )
        list += GuidedDeviceModel(
            "BDCOM", "GP3600-16",
            ports("PON", 16, pon) + ports("SFP", 4, sfp) + ports("Combo", 4, PortKind.COMBO) + ports("SFP+", 4, sfpPlus) + GuidedPort("MGMT", PortKind.MANAGEMENT),
            OltDriver.BDCOM_GPON
        )
        list += olt("VSOL", "V1600D", OltDriver.VSOL_EPON, 4)
        list += olt("VSOL", "V1600D8", OltDriver.VSOL_EPON, 8)
        // No counts are given, so this entry carries a driver but no ports.
        list += olt("VSOL", "V1600E series", OltDriver.VSOL_EPON)
        list += olt("VSOL", "V1600G1", OltDriver.VSOL_GPON, 8, 4, 2, 2, 1)
        list += olt("AVEIS", "AV-OLT-8", OltDriver.AVEIS_EPON, 8)
        list += olt("AVEIS", "AV-OLT-E04", OltDriver.AVEIS_EPON, 4)
        list += olt("AVEIS", "AV-OLT-E04-L3", OltDriver.AVEIS_EPON, 4)
        list += olt("AVEIS", "AV-OLT-XG08-L3", OltDriver.AVEIS_GPON, 8)
        list += olt("CDATA", "EPON System (CLI family)", OltDriver.CDATA_EPON, 4)
        list += olt("CDATA", "FD1304S", OltDriver.INTEGRATED_EPON, 4)
        list += olt("CDATA", "FD1216S", OltDriver.CDATA_EPON, 16, 4, 4)
        list += olt("Corelink", "EPON (OID 25355 family)", OltDriver.CORELINK_EPON)
        list += olt("Corelink", "EPON (web management family)", OltDriver.CORELINK_WEB)
        list += olt("IT-LINK", "ITL-1204S", OltDriver.ITLINK_EPON, 4)
        list += olt("IT-LINK", "ITL-1208S", OltDriver.ITLINK_EPON, 8, 4, 4, 4, 1)
        list += olt("IT-LINK", "ITL-1208S-B0-NDA0", OltDriver.ITLINK_EPON, 8, 4, 4, 4, 1)
        list += olt("IP-COM", "PTF-EP4X2G6", OltDriver.IPCOM_EPON, 4)
        list += olt("ECOM", "E08EP-4S+", OltDriver.INTEGRATED_EPON, 8, 4, 0, 4, 1)
        list += olt("Neutral", "Integration-E04", OltDriver.INTEGRATION_E04, 4)
        list += olt("Neutral", "Neutral-E04L", OltDriver.INTEGRATION_E04, 4)
        list += olt("Neutral", "GPON-OLT-8", OltDriver.GENERIC, 8)
        list += olt("HSGQ", "XPON-8", OltDriver.GENERIC, 8)
        list += olt("Huawei", "MA5600T", OltDriver.HUAWEI_CLI)
        list += olt("Huawei", "MA5680T", OltDriver.HUAWEI_CLI)
        list += olt("Huawei", "MA5800 series", OltDriver.HUAWEI_CLI)
        list += olt("ZTE", "C220", OltDriver.ZTE_CLI)
        list += olt("ZTE", "C300", OltDriver.ZTE_CLI)
        list += olt("ZTE", "C320", OltDriver.ZTE_CLI)
        list += olt("ZTE", "C600", OltDriver.ZTE_CLI)
        list += olt("ZTE", "C650", OltDriver.ZTE_CLI)
        list += olt("Nokia", "ISAM 7302", OltDriver.NOKIA_CLI)
        list += olt("Nokia", "ISAM 7330", OltDriver.NOKIA_CLI)
        list += olt("Nokia", "ISAM 7360", OltDriver.NOKIA_CLI)

        // VSOL GPON variants
        list += vsol("V1600GT", 2, 2, 0, 2, strict = true)
        // Non-strict variants keep sfpPlus for their SFP+ uplinks. vsol never adds MGMT ports, so
        // V1600GT-Z yields PON1 to 2, GE1 to 3, SFP1 and SFP+1.
        list += vsol("V1600GT-Z", 2, 3, 1, 1)
        list += vsol("V1600G0-B", 4, 2, 0, 2)
        list += vsol("V1600G1-B", 8, 4, 2, 2)
        list += vsol("V1600G2-B", 16, 4, 0, 4)
        list += vsol("V1600G1-R", 8, 4, 0, 4, strict = true)
        list += vsol("V1600G2-R", 16, 4, 0, 4, strict = true)

        // Huawei starter chassis handled by the SNMP driver
        list += GuidedDeviceModel("Huawei", "SmartAX MA5608T (starter chassis)",
            listOf(GuidedPort("GE 0/0/1", PortKind.COMBO)) + ports("PON 0/", 8, pon), OltDriver.HUAWEI_SNMP)
        // Names here end in a slash and an index, for example 10GE 0/0/1 and 10GE 0/0/2, then PON
        // 0/1 through PON 0/16. Unlike the olt helper, these entries list their uplinks before the
        // PON ports.
        list += GuidedDeviceModel("Huawei", "SmartAX MA5800-X7 (starter chassis)",
            ports("10GE 0/0/", 2, sfpPlus) + ports("PON 0/", 16, pon), OltDriver.HUAWEI_SNMP)

        // A new list is built on every call, so callers never see entries appended by another
        // call.
        return list
    }

    /**
     * Accepts either plain "lat, lng" or parenthesized "(lat, lng)" text.
     */
    fun coordinates(text: String): GeoPoint? {
        // removeSurrounding strips the parentheses only when both are present after trimming, so
        // "(1, 2" keeps its bracket and then fails number parsing.
        val parts = text.trim()
            .removeSurrounding("(", ")")
            .split(',')
        // Anything other than exactly one comma is rejected, for example "1,2,3" or a lone number.
        if (parts.size != 2) return null
        // Each half is trimmed, so spaces around the comma or just inside the brackets are
        // allowed.
        val lat = parts[0].trim().toDoubleOrNull() ?: return null
        val lng = parts[1].trim().toDoubleOrNull() ?: return null
        // Bounds are inclusive. NaN fails both comparisons and infinities fall outside the ranges,
        // so both are rejected. For example, "(12.5, -45)" returns GeoPoint(12.5, -45.0), while
        // "91, 0" returns null.
        return if (lat in -90.0..90.0 && lng in -180.0..180.0) GeoPoint(lat, lng) else null
    }
}
