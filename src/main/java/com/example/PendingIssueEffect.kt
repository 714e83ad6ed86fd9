package com.example

import androidx.compose.runtime.MutableState
import com.example.telemetry.LiveIssueLink

/**
 * A null link is a no-op: onLinkHandled is not called, so nothing is marked consumed.
 */
internal fun pendingIssueEffect(
    link: LiveIssueLink?,
    currentUserId: String,
    onLinkHandled: () -> Unit,
    activeTab: MutableState<FiberTab>,
    selectedIssueId: MutableState<String?>,
    selectedIssueOpenedAt: MutableState<Long?>
) {
    if (link == null) return
    // Only open the issue when it belongs to the signed-in account; the link is consumed either way.
    if (link.account == currentUserId) {
        activeTab.value = FiberTab.MONITOR
        selectedIssueId.value = link.id
        selectedIssueOpenedAt.value = link.openedAtMs
    }
    onLinkHandled()
}
