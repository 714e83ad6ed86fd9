package com.example.model

/**
 * The outcome of testing the connection to a device.
 */
public sealed class ConnectionTestResult {

    /** The device was reached but rejected the authentication. */
    public data class AuthRejected(val detail: String) : ConnectionTestResult()

    /** The device could not be reached. */
    public data class Unreachable(val detail: String) : ConnectionTestResult()

    /** The TLS connection to the device failed. */
    public data class TlsFailed(val detail: String) : ConnectionTestResult()

    /** No supported integration exists for this connection. */
    public data class UnsupportedIntegration(val detail: String) : ConnectionTestResult()

    /**
     * The device was reached.
     *
     * [latencyMs] is the measured latency, [summary] a short human-readable line and
     * [firmwareDetected] the firmware, if it was detected.
     */
    public data class Reachable(
        val latencyMs: Long,
        val summary: String,
        val firmwareDetected: String? = null,
    ) : ConnectionTestResult()
}
