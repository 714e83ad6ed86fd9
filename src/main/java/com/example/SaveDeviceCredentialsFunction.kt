/*
 * Adapts a credentials callback to the view model's save operation; the credentials pass through
 * unchanged and nothing is returned.
 */
package com.example

import com.example.security.DeviceCredentials
import com.example.viewmodel.FiberOpsViewModel

internal class SaveDeviceCredentialsFunction(
    private val viewModel: FiberOpsViewModel,
) : (DeviceCredentials) -> Unit {
    override fun invoke(credentials: DeviceCredentials) {
        viewModel.saveDeviceCredentials(credentials)
    }
}
