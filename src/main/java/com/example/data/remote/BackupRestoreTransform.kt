package com.example.data.remote

import com.example.data.local.PhoneNetwork

/**
 * Replaces the network with the backup, dropping its snapshots and moving the
 * revision past both the current and the backup revision.
 */
internal class BackupRestoreTransform(
    private val backup: PhoneNetwork,
) : (PhoneNetwork?) -> PhoneNetwork {
    override fun invoke(network: PhoneNetwork?): PhoneNetwork {
        // A missing network counts as 0; current 7 and backup 4 give revision 8.
        val revision = maxOf(network?.revision ?: 0L, backup.revision)
        return backup.copy(
            snapshots = emptyList(),
            revision = revision + 1,
        )
    }
}
