/*
 * Private suspending adapter with the same behavior: it saves a guided topology proposal through
 * the view model and hands back its Result as is.
 */
package com.example

import com.example.domain.GuidedTopology
import com.example.viewmodel.FiberOpsViewModel

private class SaveGuidedTopologyStepFunction(
    private val viewModel: FiberOpsViewModel,
) : suspend (GuidedTopology) -> Result<Unit> {
    override suspend fun invoke(proposal: GuidedTopology): Result<Unit> =
        viewModel.saveGuidedTopology(proposal)
}
