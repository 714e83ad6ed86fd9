/*
 * Pairs an optional PPPoE user with an optional ONU and upstream label to derive a display name
 * and status.
 */
package com.example.ui.screens

import com.example.model.OltInventoryOnu
import com.example.viewmodel.MonitorPppoeUser

internal data class MonitorUserRow(
    val user: MonitorPppoeUser?,
    val upstream: String?,
    val onu: OltInventoryOnu?,
) {
    val name: String get() = user?.username ?: "Unmatched ONU (${onu?.identifier.orEmpty()})"

    /**
     * User data wins: without a user, the ONU's online flag decides, and with neither the status
     * is unavailable.
     */
    val status: String get() = when {
        user?.session != null -> "Online"
        user?.statusKnown == true -> "Offline"
        user != null -> "Status unavailable"
        onu?.online == true -> "ONU online"
        onu != null -> "ONU offline"
        else -> "Status unavailable"
    }
}
