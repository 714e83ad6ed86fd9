/*
 * Builds one sample fibre-to-the-home network for a single POP in memory and returns it as a
 * PilotSampleBundle. buildSampleTopology fills five lists in order: POP, assets, cables, port
 * connections and subscribers. Each later list points back to earlier records only through string
 * ids such as popId, fromAssetId, toAssetId, cableId and onuAssetId, so the bundle is a graph
 * joined by ids rather than by object references. The only mutable state is the local connections
 * list, which the nested connect() appends to. ownerUid and the resolved member list are stamped
 * on every record as ownerId, updatedBy and memberUids.
 */
package com.example.data.remote

import com.example.model.FiberCable
import com.example.model.NetworkAsset
import com.example.model.PopSite
import com.example.model.PortConnection
import com.example.model.SubscriberRecord
import com.example.model.Tia598FiberColors
import com.google.firebase.Timestamp

/**
 * A stateless singleton with a single builder function; each call creates new lists and records,
 * so callers never share results from an earlier call.
 */
object SampleTopologySeeder {

    /**
     * Builds one fixed pilot network for a single POP. Every id is a constant string, and the
     * records refer to each other by those ids, so a rename must be applied to every cable,
     * connection and subscriber that uses it. Two calls produce the same ids. When memberUids is
     * non-empty it is used as given, and the owner is not added if it is missing from the list.
     * Every record gets updatedAt = Timestamp(1L, 0).
     */
    fun buildSampleTopology(ownerUid: String, memberUids: List<String>): PilotSampleBundle {
        // With no members given, the owner is the only member.
        val members = memberUids.ifEmpty { listOf(ownerUid) }

        // The one PopSite whose id "pop_north_01" is written out literally as popId on every
        // asset, cable, subscriber and, through connect(), every connection. Its coordinates
        // 37.7795,-122.4192 are not the start of any cable waypoint list; cables begin at asset
        // coordinates instead, such as the ODF at 37.7792,-122.4184.
        val pops = listOf(
            PopSite(
                id = "pop_north_01",
                name = "North Metro POP",
                code = "POP-N01",
                latitude = 37.7795,
                longitude = -122.4192,
                notes = "Primary FTTH aggregation cabinet with dual power & 10G uplink.",
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
        )

        // The order is router, switch, OLT, ODF, closures, splitter, pole, then ONUs. diagramX
        // steps through the columns 90, 280, 460, 640, 820 and 1030, which follow the signal from
        // the rack out to the customer. asset_onu_06 sits at 820 rather than 1030. Only the three
        // active devices get a managementAddress and managementPort; passive items use
        // connectionMethod "NONE".
        val assets = listOf(
            NetworkAsset(
                id = "asset_mtk_core",
                name = "CCR2004-North-Core",
                assetType = "MIKROTIK_ROUTER",
                popId = "pop_north_01",
                vendor = "MikroTik",
                model = "CCR2004-1G-12S+2XS",
                firmware = "RouterOS 7.15.3",
                managementAddress = "10.200.1.1",
                managementPort = 443,
                connectionMethod = "HTTPS_REST",
                portCount = 12,
                latitude = 37.7796,
                longitude = -122.4193,
                diagramX = 90.0,
                diagramY = 120.0,
                notes = "PPPoE BNG & core routing for North POP",
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            NetworkAsset(
                id = "asset_sw_agg",
                name = "CBS350-North-Mgmt",
                assetType = "MANAGED_SWITCH",
                popId = "pop_north_01",
                vendor = "Cisco",
                model = "CBS350-24T-4X",
                firmware = "3.4.0.17",
                managementAddress = "10.200.1.5",
                managementPort = 161,
                connectionMethod = "SNMP_V2C",
                portCount = 24,
                latitude = 37.7794,
                longitude = -122.4190,
                diagramX = 90.0,
                diagramY = 290.0,
                notes = "Out-of-band management & rack aggregation switch",
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            NetworkAsset(
                id = "asset_olt_north",
                name = "OLT-North-MA5800",
                assetType = "OLT",
                popId = "pop_north_01",
                vendor = "Huawei",
                model = "MA5800-X7",
                firmware = "V800R018C10",
                managementAddress = "10.200.1.10",
                managementPort = 161,
                connectionMethod = "SNMP_V2C",
                portCount = 8,
                latitude = 37.7795,
                longitude = -122.4188,
                diagramX = 280.0,
                diagramY = 120.0,
                notes = "Pilot verified GPON OLT chassis",
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            NetworkAsset(
                id = "asset_odf_01",
                name = "ODF-North-RackA",
                assetType = "ODF",
                popId = "pop_north_01",
                vendor = "Corning",
                model = "24F SC/APC Patch Panel",
                connectionMethod = "NONE",
                portCount = 24,
                latitude = 37.7792,
                longitude = -122.4184,
                diagramX = 460.0,
                diagramY = 120.0,
                notes = "24-port optical distribution frame",
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            NetworkAsset(
                id = "asset_tj_04",
                name = "TJ-Pole-04",
                assetType = "TJ_CLOSURE",
                popId = "pop_north_01",
                vendor = "CommScope",
                model = "FOSC-450-B6",
                connectionMethod = "NONE",
                portCount = 12,
                latitude = 37.7776,
                longitude = -122.4158,
                diagramX = 640.0,
                diagramY = 120.0,
                notes = "Mid-span dome splice closure on Cedar Ave Pole 04",
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            NetworkAsset(
                id = "asset_spl_04",
                name = "SPL-N04-1x8",
                assetType = "SPLITTER",
                popId = "pop_north_01",
                vendor = "FS",
                model = "PLC 1:8 SC/APC Box",
                connectionMethod = "NONE",
                splitterRatio = "1:8",
                portCount = 8,
                latitude = 37.7764,
                longitude = -122.4141,
                diagramX = 820.0,
                diagramY = 100.0,
                notes = "NAP distribution box serving Maple St block",
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            NetworkAsset(
                id = "asset_pole_05",
                name = "Pole-05-Oak",
                assetType = "POLE",
                popId = "pop_north_01",
                connectionMethod = "NONE",
                portCount = 4,
                latitude = 37.7782,
                longitude = -122.4132,
                diagramX = 820.0,
                diagramY = 270.0,
                notes = "Aerial drop pole on Oak St (Core #2 branch)",
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            NetworkAsset(
                id = "asset_tj_east_09",
                name = "TJ-East-09",
                assetType = "TJ_CLOSURE",
                popId = "pop_north_01",
                vendor = "CommScope",
                model = "FOSC-400",
                connectionMethod = "NONE",
                portCount = 12,
                latitude = 37.7752,
                longitude = -122.4176,
                diagramX = 640.0,
                diagramY = 340.0,
                notes = "Pending upstream splice audit (unlinked upstream)",
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            NetworkAsset(
                id = "asset_onu_01",
                name = "ONU-N04-01",
                assetType = "ONU",
                popId = "pop_north_01",
                vendor = "Huawei",
                model = "HG8145V5",
                connectionMethod = "NONE",
                serialNumber = "HWTC48570101",
                portCount = 2,
                latitude = 37.7758,
                longitude = -122.4126,
                diagramX = 1030.0,
                diagramY = 30.0,
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            NetworkAsset(
                id = "asset_onu_02",
                name = "ONU-N04-02",
                assetType = "ONU",
                popId = "pop_north_01",
                vendor = "Huawei",
                model = "HG8145V5",
                connectionMethod = "NONE",
                serialNumber = "HWTC48570102",
                portCount = 2,
                latitude = 37.7763,
                longitude = -122.4120,
                diagramX = 1030.0,
                diagramY = 110.0,
                notes = "Customer router bridge mode \u2014 verify PPPoE separately",
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            NetworkAsset(
                id = "asset_onu_03",
                name = "ONU-N04-03",
                assetType = "ONU",
                popId = "pop_north_01",
                vendor = "Huawei",
                model = "EG8141A5",
                connectionMethod = "NONE",
                serialNumber = "HWTC48570103",
                portCount = 2,
                latitude = 37.7753,
                longitude = -122.4133,
                diagramX = 1030.0,
                diagramY = 190.0,
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            NetworkAsset(
                id = "asset_onu_04",
                name = "ONU-N04-04",
                assetType = "ONU",
                popId = "pop_north_01",
                vendor = "Huawei",
                model = "HG8145V5",
                connectionMethod = "NONE",
                serialNumber = "HWTC48570104",
                portCount = 2,
                latitude = 37.7749,
                longitude = -122.4122,
                diagramX = 1030.0,
                diagramY = 270.0,
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            NetworkAsset(
                id = "asset_onu_05",
                name = "ONU-OAK-05",
                assetType = "ONU",
                popId = "pop_north_01",
                vendor = "Huawei",
                model = "HG8145V5",
                connectionMethod = "NONE",
                serialNumber = "HWTC48570205",
                portCount = 2,
                latitude = 37.7785,
                longitude = -122.4116,
                diagramX = 1030.0,
                diagramY = 350.0,
                notes = "High attenuation (-26.4 dBm) \u2014 inspect drop bend",
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            NetworkAsset(
                id = "asset_onu_06",
                name = "ONU-EAST-06",
                assetType = "ONU",
                popId = "pop_north_01",
                vendor = "Huawei",
                model = "EG8141A5",
                connectionMethod = "NONE",
                serialNumber = "HWTC48570306",
                portCount = 2,
                latitude = 37.7745,
                longitude = -122.4162,
                diagramX = 820.0,
                diagramY = 360.0,
                notes = "Trace stops at TJ-East-09 until upstream splice is documented",
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
        )

        // Each cable's first and last waypoints equal the coordinates of its source and target
        // assets. For example, the feeder runs from 37.7792,-122.4184 (asset_odf_01) to
        // 37.7776,-122.4158 (asset_tj_04), so moving an asset means editing both its
        // latitude/longitude and these strings. Points are "lat,lon" text. lengthMeters is
        // given directly and is never derived from the path.
        val cables = listOf(
            FiberCable(
                id = "cable_fdr_24c",
                name = "FDR-NORTH-24C",
                popId = "pop_north_01",
                cableType = "FEEDER",
                coreCount = 24,
                fromAssetId = "asset_odf_01",
                toAssetId = "asset_tj_04",
                waypoints = listOf(
                    "37.7792,-122.4184",
                    "37.7786,-122.4175",
                    "37.7784,-122.4163",
                    "37.7776,-122.4158",
                ),
                lengthMeters = 420,
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            FiberCable(
                id = "cable_dist_12c",
                name = "DIST-MAPLE-12C",
                popId = "pop_north_01",
                cableType = "DISTRIBUTION",
                coreCount = 12,
                fromAssetId = "asset_tj_04",
                toAssetId = "asset_spl_04",
                waypoints = listOf(
                    "37.7776,-122.4158",
                    "37.7769,-122.4152",
                    "37.7764,-122.4141",
                ),
                lengthMeters = 215,
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            FiberCable(
                id = "cable_dist_oak_12c",
                name = "DIST-OAK-12C",
                popId = "pop_north_01",
                cableType = "DISTRIBUTION",
                coreCount = 12,
                fromAssetId = "asset_tj_04",
                toAssetId = "asset_pole_05",
                waypoints = listOf(
                    "37.7776,-122.4158",
                    "37.7781,-122.4145",
                    "37.7782,-122.4132",
                ),
                lengthMeters = 260,
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            FiberCable(
                id = "cable_drop_01",
                name = "DROP-4091",
                popId = "pop_north_01",
                cableType = "DROP",
                coreCount = 2,
                fromAssetId = "asset_spl_04",
                toAssetId = "asset_onu_01",
                waypoints = listOf("37.7764,-122.4141", "37.7758,-122.4126"),
                lengthMeters = 85,
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            FiberCable(
                id = "cable_drop_02",
                name = "DROP-4092",
                popId = "pop_north_01",
                cableType = "DROP",
                coreCount = 2,
                fromAssetId = "asset_spl_04",
                toAssetId = "asset_onu_02",
                waypoints = listOf("37.7764,-122.4141", "37.7763,-122.4120"),
                lengthMeters = 95,
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            FiberCable(
                id = "cable_drop_03",
                name = "DROP-4093",
                popId = "pop_north_01",
                cableType = "DROP",
                coreCount = 2,
                fromAssetId = "asset_spl_04",
                toAssetId = "asset_onu_03",
                waypoints = listOf("37.7764,-122.4141", "37.7753,-122.4133"),
                lengthMeters = 110,
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            FiberCable(
                id = "cable_drop_04",
                name = "DROP-4094",
                popId = "pop_north_01",
                cableType = "DROP",
                coreCount = 2,
                fromAssetId = "asset_spl_04",
                toAssetId = "asset_onu_04",
                waypoints = listOf("37.7764,-122.4141", "37.7749,-122.4122"),
                lengthMeters = 130,
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            FiberCable(
                id = "cable_drop_05",
                name = "DROP-4095",
                popId = "pop_north_01",
                cableType = "DROP",
                coreCount = 2,
                fromAssetId = "asset_pole_05",
                toAssetId = "asset_onu_05",
                waypoints = listOf("37.7782,-122.4132", "37.7785,-122.4116"),
                lengthMeters = 140,
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            FiberCable(
                id = "cable_drop_06",
                name = "DROP-4096",
                popId = "pop_north_01",
                cableType = "DROP",
                coreCount = 2,
                fromAssetId = "asset_tj_east_09",
                toAssetId = "asset_onu_06",
                waypoints = listOf("37.7752,-122.4176", "37.7745,-122.4162"),
                lengthMeters = 115,
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
        )

        // This list is filled only through connect() below, so the order of the connect() calls is the
        // order in the bundle.
        val connections = mutableListOf<PortConnection>()
        // Local helper that closes over ownerUid, members and connections, so it can only be used
        // inside this call. It maps its source and target parameters onto the from/to fields of
        // PortConnection and fixes popId to "pop_north_01". fiberCableId defaults to null and
        // fiberCoreNumber defaults to 0 for patch links that use no cable. color has no default
        // but follows defaulted parameters, so a call that skips the cable and core arguments must
        // name color, as the three patch calls below do.
        fun connect(
            id: String,
            sourceAssetId: String,
            sourcePort: String,
            targetAssetId: String,
            targetPort: String,
            fiberCableId: String? = null,
            fiberCoreNumber: Long = 0L,
            color: String,
            type: String = "PATCH",
            loss: Double? = null,
        ) {
            // Each call appends exactly one record. Nothing here checks for a repeated id or
            // confirms that the asset, port or cable ids exist among the lists above, so a
            // mistyped id is stored exactly as written.
            connections.add(
                PortConnection(
                    id = id,
                    popId = "pop_north_01",
                    fromAssetId = sourceAssetId,
                    fromPort = sourcePort,
                    toAssetId = targetAssetId,
                    toPort = targetPort,
                    cableId = fiberCableId,
                    fiberCoreNumber = fiberCoreNumber,
                    fiberColor = color,
                    connectionType = type,
                    spliceLossDb = loss,
                    ownerId = ownerUid,
                    updatedBy = ownerUid,
                    updatedAt = Timestamp(1L, 0),
                    memberUids = members,
                ),
            )
        }

        // Router SFP+ port to the OLT uplink. No cable is given, so the record gets cableId =
        // null, fiberCoreNumber = 0 and spliceLossDb = null. The explicit type "PATCH" matches the
        // default value.
        connect("conn_mtk_olt", "asset_mtk_core", "sfp-sfpplus2", "asset_olt_north", "10GE 0/0/1", color = "Patch", type = "PATCH")
        // Router ether2 to the management switch port Te1/0/1. It is a patch with the same null
        // cable, core 0 and null loss as the link above, and it is the only connection that
        // touches asset_sw_agg.
        connect("conn_mtk_sw", "asset_mtk_core", "ether2", "asset_sw_agg", "Te1/0/1", color = "Patch", type = "PATCH")
        // OLT PON 0/1 to the ODF port named "ODF-01". The next record starts from the same asset
        // and port string, and that shared "ODF-01" text is what joins the patch side to the
        // feeder side of the chain.
        connect("conn_olt_odf_01", "asset_olt_north", "PON 0/1", "asset_odf_01", "ODF-01", color = "Patch", type = "PATCH")
        // Core 1 of the 24-core feeder runs from ODF-01 to the closure port SPLICE-1. Its colour
        // name comes from Tia598FiberColors.colorNameForCore(1), and the same lookup is used in
        // the next record, so both links on core 1 carry the same colour string. The recorded loss
        // is 0.08, and the type is FIBER_CORE.
        connect(
            "conn_odf_tj_c1",
            "asset_odf_01",
            "ODF-01",
            "asset_tj_04",
            "SPLICE-1",
            fiberCableId = "cable_fdr_24c",
            fiberCoreNumber = 1,
            color = Tia598FiberColors.colorNameForCore(1),
            type = "FIBER_CORE",
            loss = 0.08,
        )
        // Continues core 1 out of SPLICE-1 on the Maple distribution cable into the splitter port
        // "IN". The type here is SPLICE rather than FIBER_CORE. Along the chain OLT PON 0/1 →
        // ODF-01 → SPLICE-1 → IN, the recorded losses are 0.08 and then 0.12.
        connect(
            "conn_tj_spl_c1",
            "asset_tj_04",
            "SPLICE-1",
            "asset_spl_04",
            "IN",
            fiberCableId = "cable_dist_12c",
            fiberCoreNumber = 1,
            color = Tia598FiberColors.colorNameForCore(1),
            type = "SPLICE",
            loss = 0.12,
        )
        // Core 2 of the Oak distribution cable runs from closure port SPLICE-2 to the pole port
        // PASS-1, with colour colorNameForCore(2) and loss 0.10. No connection in this list ends
        // at SPLICE-2 on asset_tj_04; the only feeder record is core 1 into SPLICE-1.
        connect(
            "conn_tj_pole05_c2",
            "asset_tj_04",
            "SPLICE-2",
            "asset_pole_05",
            "PASS-1",
            fiberCableId = "cable_dist_oak_12c",
            fiberCoreNumber = 2,
            color = Tia598FiberColors.colorNameForCore(2),
            type = "FIBER_CORE",
            loss = 0.10,
        )

        // The drop connections pass fiberCableId, fiberCoreNumber, color and type by position, so
        // they depend on the parameter order of connect(). Reordering those parameters would silently
        // swap values between fields. Loss is left null on every drop, and the colour is this
        // fixed string rather than a Tia598FiberColors lookup.
        val dropColor = "Blue"
        // Only OUT-1 to OUT-4 are used, while the splitter is declared 1:8 with portCount = 8,
        // so four outputs remain free.
        connect("conn_spl_onu_01", "asset_spl_04", "OUT-1", "asset_onu_01", "PON-RX", "cable_drop_01", 1, dropColor, "SPLITTER_DROP")
        // Second splitter output to the second ONU over its own drop cable, using core 1, the
        // fixed drop colour and no loss, the same as the OUT-1 call above.
        connect("conn_spl_onu_02", "asset_spl_04", "OUT-2", "asset_onu_02", "PON-RX", "cable_drop_02", 1, dropColor, "SPLITTER_DROP")
        // Third splitter output to asset_onu_03 over cable_drop_03. Every drop uses core 1 of its
        // own 2-core cable, so the core number repeats across cables but never within one.
        connect("conn_spl_onu_03", "asset_spl_04", "OUT-3", "asset_onu_03", "PON-RX", "cable_drop_03", 1, dropColor, "SPLITTER_DROP")
        // Fourth and last splitter output in use. It ends at asset_onu_04 over cable_drop_04, and
        // the target port "PON-RX" is the same on every ONU.
        connect("conn_spl_onu_04", "asset_spl_04", "OUT-4", "asset_onu_04", "PON-RX", "cable_drop_04", 1, dropColor, "SPLITTER_DROP")
        // This drop starts at the pole rather than the splitter, from PASS-2, and still gets type
        // "SPLITTER_DROP". The Oak cable arrives at PASS-1, so the pole uses two of its four
        // declared ports.
        connect("conn_pole05_onu_05", "asset_pole_05", "PASS-2", "asset_onu_05", "PON-RX", "cable_drop_05", 1, dropColor, "SPLITTER_DROP")
        // The only connection that touches asset_tj_east_09. No record or cable ends at that
        // closure, so following fromAssetId upstream from asset_onu_06 reaches this closure and
        // goes no further. It reuses the port name SPLICE-1, which is also used on asset_tj_04, so
        // port names are only unique per asset.
        connect("conn_tjeast_onu_06", "asset_tj_east_09", "SPLICE-1", "asset_onu_06", "PON-RX", "cable_drop_06", 1, dropColor, "SPLITTER_DROP")

        // One subscriber per ONU, linked only by onuAssetId. The numbers line up across lists:
        // sub_4091 has service label SUB-4091 and uses asset_onu_01, which is fed by
        // cable_drop_01, named DROP-4091, and the same pattern runs through 4096. Renumbering one
        // of them leaves the others unchanged unless they are edited too.
        val subscribers = listOf(
            SubscriberRecord(
                id = "sub_4091",
                serviceLabel = "SUB-4091",
                customerRef = "Maple Block A",
                popId = "pop_north_01",
                onuAssetId = "asset_onu_01",
                pppoeUsername = "north4091@isp.net",
                planTier = "Fiber 300M",
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            SubscriberRecord(
                id = "sub_4092",
                serviceLabel = "SUB-4092",
                customerRef = "Maple Studio 2B",
                popId = "pop_north_01",
                onuAssetId = "asset_onu_02",
                pppoeUsername = "north4092@isp.net",
                planTier = "Fiber 150M",
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            SubscriberRecord(
                id = "sub_4093",
                serviceLabel = "SUB-4093",
                customerRef = "Maple Clinic",
                popId = "pop_north_01",
                onuAssetId = "asset_onu_03",
                pppoeUsername = "north4093@isp.net",
                planTier = "Business 500M",
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            SubscriberRecord(
                id = "sub_4094",
                serviceLabel = "SUB-4094",
                customerRef = "Maple Apt 4C",
                popId = "pop_north_01",
                onuAssetId = "asset_onu_04",
                pppoeUsername = "north4094@isp.net",
                planTier = "Fiber 300M",
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            SubscriberRecord(
                id = "sub_4095",
                serviceLabel = "SUB-4095",
                customerRef = "Oak Warehouse",
                popId = "pop_north_01",
                onuAssetId = "asset_onu_05",
                pppoeUsername = "oak4095@isp.net",
                planTier = "Business 1G",
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
            SubscriberRecord(
                id = "sub_4096",
                serviceLabel = "SUB-4096",
                customerRef = "East Annex",
                popId = "pop_north_01",
                onuAssetId = "asset_onu_06",
                pppoeUsername = "east4096@isp.net",
                planTier = "Fiber 150M",
                ownerId = ownerUid,
                updatedBy = ownerUid,
                updatedAt = Timestamp(1L, 0),
                memberUids = members,
            ),
        )

        // Returns the lists in the order they were built: 1 POP, 14 assets, 9 cables, 12
        // connections and 6 subscribers. The connections list is the mutable list that connect()
        // filled; every other list is a listOf literal.
        return PilotSampleBundle(
            pops = pops,
            assets = assets,
            cables = cables,
            connections = connections,
            subscribers = subscribers,
        )
    }
}
