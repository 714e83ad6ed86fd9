package com.example.telemetry

/**
 * Represents a response from an SNMP operation.
 */
sealed class SnmpResponse {
    /**
     * Sealed, so every exhaustive when must handle all three cases.
     */
    data class Success(val varBinds: List<SnmpVarBind>, val latencyMs: Long) : SnmpResponse()
    data class Error(val errorStatus: Int, val message: String) : SnmpResponse()
    data class Timeout(val message: String) : SnmpResponse()
}
