/*
 * Renders one subscriber status card per lazy-list index. invoke reads the live status for that
 * index, works out whether the subscriber is online, picks a border colour from that, and draws a
 * full-width bordered Surface. TraceSurfaceContent then fills the card with two text lines. The
 * card takes no clicks and reads no shared state beyond the list it was built with.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.model.SubscriberLiveStatus
import com.example.ui.components.boxShapeMedium
import com.example.ui.theme.inkPrimary
import com.example.ui.theme.inkSecondary
import com.example.ui.theme.midnightBorder
import com.example.ui.theme.midnightSurface
import com.example.ui.theme.sunsetOrange

/** Item content for the subscriber status cards; offline subscribers get an orange border. */
internal class TraceSubscriberItem(
    private val items: List<SubscriberLiveStatus>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val status = items[index]
        // Online only when an ONU reading exists and reports online; a missing reading counts as
        // offline.
        val online = status.onuReading?.online == true
        val hasSession = status.pppoeSession != null
        // Offline cards get a sunset-orange border at 65% alpha, and online cards get the standard
        // midnight border, both 1 dp wide.
        val liveBorder = if (!online) {
            sunsetOrange.copy(alpha = 0.65f)
        } else {
            midnightBorder
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = boxShapeMedium,
            color = midnightSurface,
            border = BorderStroke(1.dp, liveBorder),
        ) {
            TraceSurfaceContent(
                online = online,
                status = status,
                hasSession = hasSession,
            )
        }
    }
}

/** The card's text: the customer reference over the ONU name or PPPoE username. */
@Composable
private fun TraceSurfaceContent(online: Boolean, status: SubscriberLiveStatus, hasSession: Boolean) {
    // 11 dp of inner padding and 2 dp between the two text lines.
    Column(modifier = Modifier.padding(11.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // First line: the customer reference in the titleSmall style and primary ink, above the
        // secondary-ink second line.
        Text(
            status.subscriber.customerRef,
            style = MaterialTheme.typography.titleSmall,
            color = inkPrimary,
        )
        // The second line shows the ONU name, or the PPPoE username when the
        // subscriber has no ONU asset.
        Text(
            status.onuAsset?.name ?: status.subscriber.pppoeUsername,
            style = MaterialTheme.typography.labelSmall,
            color = inkSecondary,
        )
    }
}
