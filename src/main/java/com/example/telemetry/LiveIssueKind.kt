/*
 * Issue categories, each with the display title for issues of that kind.
 */
package com.example.telemetry

enum class LiveIssueKind(val title: String) {
    POWER_LOSS("ONU power loss reported"),
    OPTICAL_LOSS("Optical signal lost"),
    FIBER_BRANCH("Suspected fiber break"),
    ONU_OFFLINE("ONU offline"),
    DEVICE_UNREACHABLE("Device unreachable"),
    NETWORK_UNREACHABLE("Multiple devices unreachable")
}
