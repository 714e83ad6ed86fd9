/*
 * Pairs an OID string with its SnmpValue; data-class equality compares both.
 */
package com.example.telemetry

data class SnmpVarBind(
    val oid: String,
    val value: SnmpValue,
)
