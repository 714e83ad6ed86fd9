package com.example.data.remote

import com.example.data.local.PhoneNetwork
import com.example.model.StatusSnapshot

/**
 * Merges the given snapshots into the network, keeping the newest one per target.
 */
internal class SnapshotSaveTransform(
    private val snapshots: List<StatusSnapshot>,
) : (PhoneNetwork?) -> PhoneNetwork {
    override fun invoke(network: PhoneNetwork?): PhoneNetwork {
        val current = requireNotNull(network)
        // associateBy keeps the last entry per targetId, so given snapshots replace stored ones
        // with the same target.
        return current.copy(
            snapshots = (current.snapshots + snapshots).associateBy { it.targetId }.values.toList(),
        )
    }
}
