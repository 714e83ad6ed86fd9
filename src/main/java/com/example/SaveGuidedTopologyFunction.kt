/*
 * Suspending callback that forwards a guided topology proposal to the view model. It returns the
 * view model's Result unchanged, so the caller can tell success from failure.
 */
package com.example

import com.example.domain.GuidedTopology
import com.example.viewmodel.FiberOpsViewModel

internal class SaveGuidedTopologyFunction(
    private val viewModel: FiberOpsViewModel,
) : suspend (GuidedTopology) -> Result<Unit> {
    override suspend fun invoke(proposal: GuidedTopology): Result<Unit> =
        viewModel.saveGuidedTopology(proposal)
}
