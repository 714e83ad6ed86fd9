package com.example.viewmodel

import com.example.model.OltInventoryOnu

/** One ONU row of the standalone ONU Monitor. [users] are the PPPoE
 *  users resolved to this optic by exact relations (declared PON port +
 *  ONU index, or a learned MAC unique to this ONU). */
data class MonitorOnuRow(
    val onu: OltInventoryOnu,
    val users: List<MonitorPppoeUser>,
)
