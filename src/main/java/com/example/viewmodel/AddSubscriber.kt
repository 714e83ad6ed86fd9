/*
 * Builds a subscriber record from form input, storing a blank service label or plan tier as null,
 * and saves it under the first loaded POP; a confirmation toast is set only when the save
 * succeeds.
 */
package com.example.viewmodel

import com.example.model.SubscriberRecord

import kotlinx.coroutines.flow.update

internal suspend fun FiberOpsViewModel.addSubscriber(
    customerRef: String,
    serviceLabel: String,
    onuAssetId: String,
    pppoeUsername: String,
    planTier: String,
) {
        val current = _uiState.value
        // With no POPs loaded yet, a fixed fallback POP id is used.
        val popId = current.pops.firstOrNull()?.id ?: "pop_north_01"
        repository.addSubscriber(
            SubscriberRecord(
                customerRef = customerRef,
                serviceLabel = serviceLabel.ifBlank { null },
                popId = popId,
                onuAssetId = onuAssetId,
                pppoeUsername = pppoeUsername,
                planTier = planTier.ifBlank { null },
            ),
        ).onSuccess {
            _uiState.update { it.copy(toastMessage = "Subscriber $customerRef linked") }
        }
}
