/*
 * Draws the monitoring dashboard's parts with Compose: a hero header that sums up connectivity and
 * sync state, a selectable count tile for each asset type, and a card for each device showing
 * reachability and metrics. Each composable reads LocalFiberDark and picks a light or dark colour
 * for each element. The helpers monitorDeviceAccent and monitorBorder are shared, so a tile and a
 * card for the same asset type get the same accent and border. Nothing here keeps state of its
 * own: callers pass in the state, and every click goes back out through the lambdas they supply.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PauseCircleOutline
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Science
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.LocalProUpgrade
import com.example.R
import com.example.model.AssetType
import com.example.model.MonitoringConnectivityState
import com.example.model.NetworkAsset
import com.example.model.ReadingSource
import com.example.model.SyncState
import com.example.networkManagerName
import com.example.ui.components.ReadingAgeBadge
import com.example.ui.components.assetIcon
import com.example.ui.theme.LocalFiberDark
import com.example.ui.theme.midnightBlack
import com.example.ui.theme.midnightBorder
import com.example.ui.theme.midnightSurface
import com.example.viewmodel.FiberOpsUiState

/**
 * Accent for healthy states in dark mode. MonitorHero uses it for the banner and sync icon, and
 * monitorDeviceAccent uses it for routers.
 */
val MonitorMint = Color(0xFF69F1D9)
/**
 * Shared by count tiles and device cards. The card also clips to it so its click ripple stays
 * inside the rounded corners.
 */
private val MonitorShape = RoundedCornerShape(13.dp)
/**
 * Light-theme counterpart of MonitorMint, used for the online status and the router accent.
 */
private val MonitorLightMint = Color(0xFF00675D)
/**
 * Container colour of a selected count tile in light mode.
 */
private val MonitorLightSelection = Color(0xFFD0F8ED)

/**
 * Header banner: a background photo under a gradient, with the logo, optional subtitle, alerts and
 * refresh buttons, a tappable connectivity pill and a sync indicator.
 */
@Composable
fun MonitorHero(
    subtitle: String?,
    state: FiberOpsUiState,
    onRefresh: () -> Unit,
    onAlerts: () -> Unit,
    onOps: () -> Unit
) {
    // The first matching branch wins, so the order sets priority. For example, phoneOffline=true
    // with connectivityState ACTIVE_LAN still shows "This phone is offline".
    // CONNECTIVITY_UNAVAILABLE outranks simulateOfflineInternet, which outranks the simulator and
    // LAN states. Any state not listed here falls through to "Monitoring paused".
    val (connectivityTitle, connectivityIcon, connectivityColor) = when {
        state.phoneOffline -> Triple(
            "This phone is offline",
            Icons.Default.CloudOff,
            Color(0xFFFFAC92)
        )

        state.connectivityState == MonitoringConnectivityState.CONNECTIVITY_UNAVAILABLE -> Triple(
            "LAN / VPN unreachable",
            Icons.Default.ErrorOutline,
            Color(0xFFFFAC92)
        )

        state.simulateOfflineInternet -> Triple(
            "Internet offline",
            Icons.Default.CloudOff,
            Color(0xFFFFAC92)
        )

        state.connectivityState == MonitoringConnectivityState.SIMULATOR_ACTIVE -> Triple(
            "Lab simulator",
            Icons.Default.Science,
            MonitorMint
        )

        state.connectivityState == MonitoringConnectivityState.ACTIVE_LAN -> Triple(
            "LAN monitoring",
            Icons.Default.CheckCircle,
            MonitorMint
        )

        else -> Triple(
            "Monitoring paused",
            Icons.Default.PauseCircleOutline,
            Color(0xFFCEDCE0)
        )
    }
    // Only NEEDS_ATTENTION gets the warning tint. The icon below switches to CloudOff for every
    // state other than SYNCED, so a state that is neither of these two shows CloudOff tinted
    // MonitorMint.
    val syncColor = if (state.overallSyncState == SyncState.NEEDS_ATTENTION) {
        Color(0xFFFFAC92)
    } else {
        MonitorMint
    }
    val dark = LocalFiberDark.current
    // A null upgrade state is treated like an upgrade that isn't owned, because the check uses ==
    // true.
    val upgradeState = LocalProUpgrade.current
    // Owners of the Pro upgrade get the Pro-branded logo.
    val logoRes = if (upgradeState?.owned == true) R.drawable.monitor_logo_pro else R.drawable.monitor_logo

    // Layers are drawn in order: photo, gradient scrim, then the content Column. The Column alone
    // decides the Box's size.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF0A202E)),
        contentAlignment = Alignment.TopStart
    ) {
        // matchParentSize fits the photo to whatever size the Column gives the Box, so the image's
        // own size never sets the header height. A null contentDescription keeps screen readers
        // from announcing it.
        Image(
            painter = painterResource(R.drawable.img_fiber_hero_1795450375276),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop
        )
        // Three-stop vertical gradient over the photo. Only the bottom stop depends on the theme:
        // midnightBlack at 0.88 alpha in dark mode, a fixed colour otherwise.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xD9091C2C),
                            Color(0x38061924),
                            if (dark) midnightBlack.copy(alpha = 0.88f) else Color(0xF208171C)
                        )
                    )
                )
        )
        // The 150dp minimum height together with SpaceBetween keeps the logo row at the top and
        // the status row at the bottom when the content is shorter than that.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 150.dp)
                .padding(12.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) takes all width left over by the two icon buttons, which keeps them
                // at the end of the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The logo carries networkManagerName() as its accessibility label because it
                    // is the header's only title.
                    Image(
                        painter = painterResource(logoRes),
                        contentDescription = networkManagerName(),
                        modifier = Modifier.size(148.dp, 46.dp),
                        contentScale = ContentScale.Fit,
                        alignment = Alignment.CenterStart
                    )
                    // A null subtitle leaves out the line entirely. A long one is cut to one line
                    // with an ellipsis.
                    if (subtitle != null) {
                        Text(
                            subtitle,
                            color = Color.White,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // The test tags on these buttons and the banner let UI tests find them. Both
                // buttons only forward to the caller's lambdas.
                IconButton(
                    onClick = onAlerts,
                    modifier = Modifier.testTag("monitor_alerts_button")
                ) { Icon(Icons.Default.Notifications, contentDescription = "Alerts") }
                IconButton(
                    onClick = onRefresh,
                    modifier = Modifier.testTag("poll_refresh_button")
                ) { Icon(Icons.Default.Refresh, contentDescription = "Refresh poll") }
            }
            // On a narrow width, FlowRow wraps the sync indicator under the connectivity pill.
            // When both fit on one line, SpaceBetween pushes them to opposite ends.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
            // The whole pill is one click target that calls onOps, whatever the connectivity
            // state.
            Surface(
                onClick = onOps,
                modifier = Modifier.testTag("connectivity_banner"),
                shape = RoundedCornerShape(16.dp),
                color = Color(0xE80D332F)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon is decorative, and the title text carries the meaning for
                    // accessibility.
                    Icon(
                        connectivityIcon,
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        tint = connectivityColor
                    )
                    Text(
                        connectivityTitle,
                        color = Color.White,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Sync indicator: display only, with no click handling.
            Row(
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    if (state.overallSyncState == SyncState.SYNCED) {
                        Icons.Default.CloudDone
                    } else {
                        Icons.Default.CloudOff
                    },
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = syncColor
                )
                // The text is SyncState's own label, so the wording comes from the model and not
                // from this file.
                Text(
                    state.overallSyncState.label,
                    color = Color.White,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            }
        }
    }
}

/**
 * One tile showing the asset type's icon, its count and its label. Its look switches on selected,
 * and taps go to onClick.
 */
@Composable
fun MonitorCountTile(
    label: String,
    count: Int,
    type: AssetType,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The accent tints the icon, and it becomes the border only while the tile is selected.
    val accent = monitorDeviceAccent(type, LocalFiberDark.current)
    val dark = LocalFiberDark.current
    // Selection colour depends on theme. Dark uses a fixed teal, light uses the pale mint.
    // Unselected tiles always use midnightSurface.
    val containerColor = when {
        selected && dark -> Color(0xFF315153)
        selected -> MonitorLightSelection
        else -> midnightSurface
    }
    // The semantics modifier reports the selected flag to accessibility services. The border uses
    // the accent when selected and monitorBorder otherwise.
    Surface(
        onClick = onClick,
        modifier = modifier.semantics { this.selected = selected },
        shape = MonitorShape,
        color = containerColor,
        border = BorderStroke(1.dp, if (selected) accent else monitorBorder(dark))
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 3.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(assetIcon(type), contentDescription = null, modifier = Modifier.size(23.dp), tint = accent)
            // The count is printed raw, with no grouping or abbreviation: 1200 shows as "1200".
            Text(
                count.toString(),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.SansSerif,
                color = MaterialTheme.colorScheme.onSurface
            )
            // Labels can wrap to two lines before they are cut with an ellipsis.
            Text(
                label,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Card for one asset. online is three-state: true, false, or null when there is no reading. Tap
 * calls onClick, and a long press calls onLongClick.
 */
@Composable
fun MonitorDeviceCard(
    asset: NetworkAsset,
    online: Boolean?,
    observedAtMs: Long?,
    source: ReadingSource?,
    showKey: Boolean,
    metrics: List<String>,
    onLongClick: () -> Unit,
    onClick: () -> Unit
) {
    val dark = LocalFiberDark.current
    // The accent comes from the asset's parsedType, so the card and its count tile share colours.
    val accent = monitorDeviceAccent(asset.parsedType, dark)
    // A null online value gets the theme's onSurfaceVariant, to match the "No reading" label
    // below.
    val statusColor = when (online) {
        true -> if (dark) MonitorMint else MonitorLightMint
        false -> if (dark) Color(0xFFFFAC92) else Color(0xFF9F3822)
        null -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // clip comes before combinedClickable so the press ripple follows MonitorShape.
    // onLongClickLabel gives accessibility services a name for the long-press action. The test tag
    // includes asset.id so each card can be found on its own.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MonitorShape)
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick,
                onLongClickLabel = "Edit or delete"
            )
            .testTag("device_card_${asset.id}"),
        shape = MonitorShape,
        color = midnightSurface,
        border = BorderStroke(1.dp, monitorBorder(dark))
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // 39dp icon square whose background is the accent at 13% alpha.
                Box(
                    modifier = Modifier
                        .size(39.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(accent.copy(alpha = 0.13f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(assetIcon(asset.parsedType), contentDescription = null, modifier = Modifier.size(24.dp), tint = accent)
                }
                // weight(1f) lets the name column fill the space between the icon and the status,
                // so long names wrap or ellipsize instead of pushing the status out.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        asset.name,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.SansSerif,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The first part falls back from managementAddress to serialNumber, then to
                    // "Configured" or "No IP" depending on showKey. "Key" is added when showKey is
                    // true. Example: no address, no serial, showKey=true gives "Configured · Key";
                    // serial "S1" with showKey=false gives "S1".
                    Text(
                        listOfNotNull(
                            asset.managementAddress
                                ?: asset.serialNumber
                                ?: if (showKey) "Configured" else "No IP",
                            if (showKey) "Key" else null
                        ).joinToString(" \u00b7 "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The status dot and its text share statusColor, so both change together.
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(statusColor)
                    )
                    Text(
                        when (online) {
                            true -> "Online"
                            false -> "Offline"
                            null -> "No reading"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = statusColor
                    )
                }
            }
            // With no metrics, the FlowRow is left out, which also removes the 7dp gap that
            // spacedBy would add for it.
            if (metrics.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each metric string is drawn as is, as its own Text, and the row wraps them
                    // onto more lines as needed.
                    metrics.forEach {
                        Text(
                            it,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
            }
            // The badge needs a reading source. Without one, nothing is drawn, even if observedAtMs
            // is set. observedAtMs can still be null when a source exists.
            if (source != null) ReadingAgeBadge(observedAtMs, source)
        }
    }
}

/**
 * Composable because the light-mode branch reads MaterialTheme. Dark mode uses the fixed
 * midnightBorder.
 */
@Composable
private fun monitorBorder(dark: Boolean): Color =
    if (dark) midnightBorder else MaterialTheme.colorScheme.outlineVariant

/**
 * Plain function that takes the theme flag as a parameter. Three asset types have their own
 * light/dark pair, and every other type shares the final fallback pair.
 */
private fun monitorDeviceAccent(type: AssetType, dark: Boolean): Color =
    when (type) {
        AssetType.MIKROTIK_ROUTER -> if (dark) MonitorMint else MonitorLightMint
        AssetType.OLT -> if (dark) Color(0xFF61BDFF) else Color(0xFF135DA1)
        AssetType.MANAGED_SWITCH -> if (dark) Color(0xFF8ECAFF) else Color(0xFF245BCD)
        else -> if (dark) Color(0xFFDDEBF0) else Color(0xFF435B78)
    }
