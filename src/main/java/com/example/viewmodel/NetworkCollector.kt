/*
 * Listens for network snapshots and folds each one into the view model's UI state in a single
 * atomic update. Suspected faults are recomputed from the new topology together with the ONU
 * readings already in state, so those readings carry over across a refresh.
 */
package com.example.viewmodel

import com.example.data.local.PhoneNetwork
import com.example.domain.TopologyTraceEngine
import com.example.model.StaffRole

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Mirrors each emitted network into UI state, re-running fault analysis and dropping the active trace
 * when the topology changed.
 */
internal class NetworkCollector internal constructor(
    private val viewModel: FiberOpsViewModel,
) : FlowCollector<PhoneNetwork?> {

        override suspend fun emit(value: PhoneNetwork?) {
            // A null emission leaves state as it was.
            val data = value ?: return
            // The change test compares against the state from before this update, so workspace or
            // POP changes alone keep the active trace.
            viewModel._uiState.update { current ->
                val topologyChanged = current.assets != data.assets ||
                    current.connections != data.connections ||
                    current.cables != data.cables ||
                    current.subscribers != data.subscribers
                // Every emission sets the role to ADMIN and ends bootstrapping; snapshots sharing
                // a target id collapse to the last one in list order.
                current.copy(
                    workspace = data.workspace,
                    currentUserRole = StaffRole.ADMIN,
                    pops = data.pops,
                    assets = data.assets,
                    cables = data.cables,
                    connections = data.connections,
                    subscribers = data.subscribers,
                    sharedSnapshots = data.snapshots.associateBy { it.targetId },
                    isBootstrapping = false,
                    suspectedFaults = TopologyTraceEngine.analyzeSuspectedFaults(
                        assets = data.assets,
                        cables = data.cables,
                        connections = data.connections,
                        onuReadings = current.onuReadings,
                    ),
                    activeTrace = if (topologyChanged) null else current.activeTrace,
                )
            }
}
}
