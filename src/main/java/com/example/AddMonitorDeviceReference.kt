/*
 * Exposes the view model's suspending addMonitorDevice as a bound function value returning its
 * Result.
 */
package com.example

import com.example.model.NetworkAsset
import com.example.viewmodel.FiberOpsViewModel

internal fun FiberOpsViewModel.AddMonitorDeviceReference():
    suspend (NetworkAsset) -> Result<NetworkAsset> = this::addMonitorDevice
