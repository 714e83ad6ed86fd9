package com.example.domain

import com.example.model.PortConnection

/** True when this link uses the given port of the given asset on either end. */
fun PortConnection.usesPort(assetId: String, port: String) =
    (fromAssetId == assetId && fromPort.equals(port, ignoreCase = true)) ||
        (toAssetId == assetId && toPort.equals(port, ignoreCase = true))
