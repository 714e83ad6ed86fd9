/*
 * Renders one subscriber status card in a lazy list, building edit and trace actions for the
 * status at the given index.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.model.NetworkAsset
import com.example.model.SubscriberLiveStatus

internal class MonitorSubscriberItem(
    private val items: List<SubscriberLiveStatus>,
    private val canEdit: Boolean,
    private val onTraceSubscriber: (SubscriberLiveStatus) -> Unit,
    private val localRecord: MutableState<NetworkAsset?>
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val status = items[index]
        // With canEdit false the card gets a null edit handler. Otherwise the remembered edit
        // action is keyed only on the status and writes through localRecord.
        val onEdit = if (canEdit) {
            remember(status) { EditSubscriberAction(status, localRecord) }
        } else {
            null
        }
        val onTrace = remember(onTraceSubscriber, status) { TraceSubscriberAction(onTraceSubscriber, status) }
        SubscriberStatusCard(status, onEdit, onTrace)
    }
}
