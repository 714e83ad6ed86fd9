package com.example.telemetry

import com.example.domain.DiscoveredPonOnu
import com.example.domain.OltDriver
import com.example.model.ConnectionMethod
import com.example.model.NetworkAsset
import com.example.security.DeviceCredentials

/**
 * An OLT whose driver resolved to [ConnectionMethod.OLT_WEB] gets its per-port ONU inventory
 * from [VendorWebInventory]. Every other driver goes through [VsolEponTelnetAdapter].
 */
suspend fun readVendorPorts(
    driver: OltDriver,
    endpoint: NetworkAsset,
    creds: DeviceCredentials,
    ports: List<String>,
    onPortError: ((port: String, error: String) -> Unit)?,
    states: MutableMap<String, Boolean?>?
): Map<String, List<DiscoveredPonOnu>> =
    if (driver.method == ConnectionMethod.OLT_WEB) {
        // This path receives neither onPortError nor states; only the credentials and port list
        // reach the web inventory.
        VendorWebInventory(endpoint, driver).inventory(creds, ports)
    } else {
        // Any other method, whatever the vendor, lands here with a fresh adapter per call.
        VsolEponTelnetAdapter().vendorPorts(endpoint, creds, driver, ports, onPortError, states)
    }
