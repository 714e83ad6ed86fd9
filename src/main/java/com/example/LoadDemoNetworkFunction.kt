/*
 * Exposes the view model's demo network loading as a no-argument callback.
 */
package com.example

import com.example.viewmodel.FiberOpsViewModel

private class LoadDemoNetworkFunction(private val viewModel: FiberOpsViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadDemoNetwork()
}
