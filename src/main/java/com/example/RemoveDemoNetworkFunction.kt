/*
 * Exposes the view model's demo network removal as a no-argument callback.
 */
package com.example

import com.example.viewmodel.FiberOpsViewModel

internal class RemoveDemoNetworkFunction(private val viewModel: FiberOpsViewModel) : () -> Unit {
    override fun invoke() = viewModel.removeDemoNetwork()
}
