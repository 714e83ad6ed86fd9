/*
 * One trace step: asset, ports, linking cable or connection, fiber core and color, fault flag.
 */
package com.example.model

data class TraceHop(
    val stepIndex: Int,
    val asset: NetworkAsset,
    val ingressPort: String?,
    val egressPort: String?,
    val viaCable: FiberCable?,
    val viaConnection: PortConnection?,
    val fiberCoreNumber: Int?,
    val fiberColor: String?,
    val isSuspectedFaultNode: Boolean = false,
)
