/*
 * Renders the upstream-trace filter chip for one subscriber in a lazy list. invoke takes the
 * subscriber's ONU asset as the trace start and marks the chip selected when the active trace
 * starts from that asset and runs upstream. A click calls onTraceUpstream with the ONU asset, and
 * the chip's label is the customer reference. Unlike the downstream chip, no PON filter is passed
 * along.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.model.NetworkAsset
import com.example.model.SubscriberLiveStatus
import com.example.model.TraceDirection
import com.example.ui.components.boxShapeSmall
import com.example.ui.components.minimalFilterChipBorder
import com.example.ui.components.minimalFilterChipColors
import com.example.viewmodel.FiberOpsUiState

/** Item content for the upstream trace chips; selected while this subscriber's ONU is traced upstream. */
internal class UpstreamChip(
    private val items: List<SubscriberLiveStatus>,
    private val uiState: FiberOpsUiState,
    private val onTraceUpstream: (NetworkAsset) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val status = items[index]
        val upstreamAsset = status.onuAsset
        val activeTrace = uiState.activeTrace
        // The trace start is matched against the subscriber's ONU asset id, not the subscriber's
        // own id, and only an upstream-to-OLT trace selects the chip.
        val isTracing = activeTrace != null &&
            activeTrace.startAsset?.id == upstreamAsset?.id &&
            activeTrace.direction == TraceDirection.UPSTREAM_TO_OLT

        val colors = minimalFilterChipColors()
        val border = minimalFilterChipBorder(isTracing)
        // Tagged by subscriber id rather than asset id, so the chip is tagged whether or not the
        // row has an ONU asset.
        val chipModifier = Modifier.testTag("trace_upstream_chip_${status.subscriber.id}")
        // With no ONU asset, the remembered handler is an empty lambda, so the chip still renders
        // and can be clicked but starts no trace. Otherwise the handler captures the non-null
        // asset for onTraceUpstream.
        val traceAction = remember(upstreamAsset, onTraceUpstream) {
            val asset = upstreamAsset
                ?: return@remember {}
            val handler: () -> Unit = { onTraceUpstream(asset) }
            handler
        }
        val leadingIcon = @Composable { TraceUpstreamIcon() }

        FilterChip(
            selected = isTracing,
            onClick = traceAction,
            label = { TraceUpstreamLabel(status) },
            modifier = chipModifier,
            leadingIcon = leadingIcon,
            shape = boxShapeSmall,
            colors = colors,
            border = border,
        )
    }
}

@Composable
private fun TraceUpstreamIcon() {
    // A fixed upward arrow, whatever the asset type, with no content description.
    Icon(imageVector = Icons.Filled.ArrowUpward, contentDescription = null, modifier = Modifier.size(14.dp))
}

@Composable
private fun TraceUpstreamLabel(status: SubscriberLiveStatus) {
    Text(status.subscriber.customerRef)
}
