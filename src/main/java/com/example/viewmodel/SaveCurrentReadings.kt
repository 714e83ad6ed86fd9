/*
 * Turns the ONU readings taken live over the LAN into status snapshots and saves them in one
 * batch, reporting how many were written. PPPoE is marked online when the ONU's subscriber has a
 * matching session on any live router.
 */
package com.example.viewmodel

import com.example.model.MetricValue
import com.example.model.ReadingSource
import com.example.model.StatusSnapshot

internal suspend fun FiberOpsViewModel.saveCurrentReadings() {
        val current = _uiState.value
        // Non-live readings are skipped; with none live, an empty batch is still saved and, on
        // success, the message reports 0 readings.
        val snapshots = current.onuReadings.values.filter { it.source == ReadingSource.LIVE_LAN }.map { reading ->
            val subscriber = current.subscribers.find { it.onuAssetId == reading.onuAssetId }
            // No linked subscriber means PPPoE offline; only the first subscriber on this ONU is
            // checked, and usernames compare case-insensitively.
            val sessionDetected =
                subscriber != null &&
                    current.routerReadings.values.any { router ->
                        router.source == ReadingSource.LIVE_LAN &&
                            router.activePppoeSessions.any {
                                it.username.equals(subscriber.pppoeUsername, ignoreCase = true)
                            }
                    }
            // Optical power and disconnect reason are null unless their metric is Available; a
            // blank display name gives a fixed source label.
            StatusSnapshot(
                targetId = reading.onuAssetId,
                targetType = "ONU",
                sourceLabel = currentUserDisplayName.ifBlank { "Field-Phone" },
                observedAtMs = reading.observedAtMs,
                reachable = reading.online,
                onuOnline = reading.online,
                pppoeOnline = sessionDetected,
                rxPowerDbm = (reading.rxOpticalDbm as? MetricValue.Available<Double>)?.value,
                disconnectReason = (reading.disconnectReason as? MetricValue.Available<String>)?.value,
                summaryText = "ONU ${if (reading.online) {
                    "Online (${reading.rxOpticalDbm.displayOrUnavailable { "$it dBm" }})"
                } else {
                    "Offline (${reading.disconnectReason.displayOrUnavailable()})"
                }}",
            )
        }
        reportSave(repository.saveSnapshots(snapshots), "Saved ${snapshots.size} readings on this phone")
}
