/*
 * Lists the OLT drivers a user can pick, each with a display label and the connection method used
 * to reach the device. The constant name serves as a stored id: fromId looks a driver up by that
 * exact name, so renaming a constant leaves saved ids unresolved.
 */
package com.example.domain

import com.example.model.ConnectionMethod

/** OLT management drivers with their display label and connection method. */
enum class OltDriver(val label: String, val method: ConnectionMethod) {
    /**
     * ITLINK_EPON, CORELINK_WEB and INTEGRATION_E04 are the only OLT_WEB drivers, and HUAWEI_SNMP
     * alone uses SNMP_V2C.
     */
    VSOL_EPON("VSOL EPON", ConnectionMethod.OLT_TELNET),
    VSOL_GPON("VSOL GPON", ConnectionMethod.OLT_TELNET),
    HUAWEI_SNMP("Huawei MA5800 / MA5608T SNMP", ConnectionMethod.SNMP_V2C),
    ATOP_PPSL("Atop PPSL-10G08", ConnectionMethod.OLT_TELNET),
    AVEIS_EPON("Aveis EPON", ConnectionMethod.OLT_TELNET),
    BDCOM_EPON("BDCOM EPON", ConnectionMethod.OLT_TELNET),
    BDCOM_GPON("BDCOM GPON", ConnectionMethod.OLT_TELNET),
    CDATA_EPON("CDATA EPON", ConnectionMethod.OLT_TELNET),
    CORELINK_EPON("Corelink EPON", ConnectionMethod.OLT_TELNET),
    INTEGRATED_EPON("Integrated OS EPON", ConnectionMethod.OLT_TELNET),
    IPCOM_EPON("IP-COM EPON", ConnectionMethod.OLT_TELNET),
    ITLINK_EPON("IT-LINK EPON", ConnectionMethod.OLT_WEB),
    AVEIS_GPON("Aveis GPON", ConnectionMethod.OLT_TELNET),
    CORELINK_WEB("Corelink EPON web", ConnectionMethod.OLT_WEB),
    INTEGRATION_E04("Integration E04 web", ConnectionMethod.OLT_WEB),
    HUAWEI_CLI("Huawei GPON CLI", ConnectionMethod.OLT_TELNET),
    ZTE_CLI("ZTE GPON CLI", ConnectionMethod.OLT_TELNET),
    NOKIA_CLI("Nokia / ALU ISAM CLI", ConnectionMethod.OLT_TELNET),
    EOL_GPON("EOL GPON", ConnectionMethod.OLT_TELNET),
    DASAN_GPON("DASAN GPON", ConnectionMethod.OLT_TELNET),
    Q_OLT_GPON("Q-OLT GPON", ConnectionMethod.OLT_TELNET),
    FIBERHOME_GPON("FiberHome GPON", ConnectionMethod.OLT_TELNET),
    GENERIC("Generic GPON (Neutral / whitebox)", ConnectionMethod.OLT_TELNET);

    /**
     * Gives the same text as label.
     */
    val selectorLabel: String get() = label
    /**
     * True for every driver except the two VSOL drivers and HUAWEI_SNMP, so any newly added
     * constant counts as vendor inventory unless it is added to this exclusion.
     */
    val vendorInventory: Boolean get() = this != VSOL_EPON && this != VSOL_GPON && this != HUAWEI_SNMP

    companion object {
        /**
         * Case-sensitive match on the constant name; null, an unknown name or a name in another
         * case gives null.
         */
        fun fromId(id: String?): OltDriver? = entries.firstOrNull { it.name == id }
    }
}
