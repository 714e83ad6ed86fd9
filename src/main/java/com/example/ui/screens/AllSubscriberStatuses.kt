package com.example.ui.screens

import com.example.model.SubscriberLiveStatus
import com.example.viewmodel.FiberOpsUiState

import kotlinx.coroutines.CoroutineScope

// Coroutine block that yields the subscriber statuses of the given UI state.
internal fun allSubscriberStatusesLoader(
    uiState: FiberOpsUiState
): suspend CoroutineScope.() -> List<SubscriberLiveStatus> = {
    uiState.subscriberStatuses
}
