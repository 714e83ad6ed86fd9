/*
 * When invoked, this click action passes the fault area's shared asset to the trace callback.
 */
package com.example.ui.screens

import com.example.model.NetworkAsset
import com.example.model.SuspectedFaultArea

internal class TraceAssetAction(
    private val onTraceAsset: (NetworkAsset) -> Unit,
    private val fault: SuspectedFaultArea
) : () -> Unit {
    override fun invoke() {
        onTraceAsset(fault.sharedAsset)
    }
}
