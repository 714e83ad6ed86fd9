/*
 * Models an SNMP value as a sealed set of cases, so an exhaustive `when` must cover every kind.
 */
package com.example.telemetry

sealed class SnmpValue {
    data class IntegerVal(val value: Long) : SnmpValue()
    data class CounterVal(val value: Long) : SnmpValue()
    /**
     * Divide by 100 for seconds; for example, 12345 ticks is 123.45 seconds.
     */
    data class TimeTicksVal(val centiseconds: Long) : SnmpValue() // in 100ths of a second
    data class OctetStringVal(val value: String) : SnmpValue()
    data class OidVal(val oid: String) : SnmpValue()
    data object NullVal : SnmpValue()
    data object NoSuchObject : SnmpValue()
}
