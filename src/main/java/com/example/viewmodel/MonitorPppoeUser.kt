/*
 * Groups one PPPoE username with its router and optional account, session and traffic metrics; any
 * of these three may be null.
 */
package com.example.viewmodel

import com.example.model.NetworkAsset
import com.example.model.PppoeAccount
import com.example.model.PppoeSessionMetric
import com.example.model.RouterInterfaceMetric

data class MonitorPppoeUser(
    val router: NetworkAsset,
    val username: String,
    val account: PppoeAccount?,
    val session: PppoeSessionMetric?,
    val statusKnown: Boolean,
    val traffic: RouterInterfaceMetric?
)
