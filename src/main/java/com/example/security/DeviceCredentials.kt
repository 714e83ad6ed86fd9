/*
 * Holds one device's connection secrets and transport options and applies them to a copy of a
 * NetworkAsset. endpointFor chooses the connection method, host and port by fixed priority rules,
 * falling back to the asset's own values when a field is blank or null.
 */
package com.example.security

import com.example.model.NetworkAsset

/**
 * Secure device-specific connection credentials.
 * These are stored in the encrypted local vault.
 */
data class DeviceCredentials(
    val deviceId: String,
    val username: String = "",
    val password: String = "",
    val snmpCommunity: String = "",
    val tlsCertificateSha256: String = "", // Certificate pinning SHA-256
    val useHttpsRest: Boolean = false,
    val useRouterOsApi: Boolean = false,
    val useOltTelnet: Boolean = false,
    val oltWebPort: Int? = null,
    val useVsolEponWeb: Boolean = false,
    val directHost: String = "",
    val directPort: Int? = null,
    val forwardHost: String = "",
    val forwardPort: Int? = null,
) {
    /**
     * Applies device-specific credentials/transport configuration to a copy of the NetworkAsset.
     */
    fun endpointFor(asset: NetworkAsset): NetworkAsset {
        // A null result means no driver is known; the driver is used only when the asset is an
        // OLT.
        val oltDriver = com.example.domain.OltDriver.fromId(asset.oltDriverId)
        // The first matching case wins. Example: a router asset with both flags set gets
        // "HTTPS_REST", and the telnet and web flags apply to any asset not matched earlier.
        val method = when {
            oltDriver != null && asset.parsedType == com.example.model.AssetType.OLT ->
                oltDriver.method.name
            useHttpsRest && asset.parsedType == com.example.model.AssetType.MIKROTIK_ROUTER ->
                "HTTPS_REST"
            useRouterOsApi && asset.parsedType == com.example.model.AssetType.MIKROTIK_ROUTER ->
                "ROUTEROS_API"
            useOltTelnet -> "OLT_TELNET"
            useVsolEponWeb -> "VSOL_EPON_WEB"
            else -> asset.connectionMethod
        }
        // Forwarding is used only when neither router flag is set and both forward fields are
        // valid. Example: host "gw" with port 0 falls through to the direct settings.
        val useForward = !useRouterOsApi && !useHttpsRest && forwardHost.isNotBlank() && forwardPort in 1..65_535
        val host = when {
            useForward -> forwardHost
            directHost.isNotBlank() -> directHost
            else -> asset.managementAddress.orEmpty()
        }
        // Host and port are chosen separately, so a blank directHost with a directPort set
        // combines the asset's address with directPort.
        val port = when {
            useForward -> forwardPort?.toLong()
            else -> directPort?.toLong() ?: asset.managementPort
        }
        return asset.copy(
            connectionMethod = method,
            managementAddress = host,
            managementPort = port,
        )
    }
}
