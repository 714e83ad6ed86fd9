/*
 * Port kinds with display labels; GuidedPort.forAsset assigns them from port names and canLink
 * decides which kinds each cable medium joins.
 */
package com.example.domain

enum class PortKind(val label: String) {
    COPPER("Copper Ethernet"),
    OPTICAL("SFP / SFP+"),
    COMBO("Combo GE"),
    PON("PON"),
    FIBER("Passive fiber"),
    SFP("1G SFP"),
    SFP_PLUS("10G SFP+"),
    SFP28("25G SFP28"),
    QSFP28("100G QSFP28"),
    MANAGEMENT("Management Ethernet");

    /** False for PON, passive fiber and management ports. */
    fun isUplink(): Boolean = this != PON && this != FIBER && this != MANAGEMENT
}
