package com.example

import com.example.domain.DiscoveredPonOnu
import com.example.domain.ServingPon
import com.example.viewmodel.FiberOpsViewModel

/**
 * Suspending discovery on one PON; the set of known ONU indexes goes unchanged to the view model.
 */
internal class DiscoverPonOnusFunction(
    private val viewModel: FiberOpsViewModel,
) : suspend (ServingPon, Set<String>) -> List<DiscoveredPonOnu> {
    override suspend fun invoke(
        pon: ServingPon,
        knownIndexes: Set<String>,
    ): List<DiscoveredPonOnu> =
        viewModel.discoverPonOnus(pon, knownIndexes)
}
