/*
 * Shared Compose building blocks for telemetry screens: filter-chip color and border helpers, icon
 * and accent lookups per asset type, and small status widgets. Each widget first works out its
 * colors, icon and label from its inputs, mostly with `when` branches over model enums. It then
 * lays them out in a Surface holding a Row or Column. None of these functions keeps state; every
 * click goes straight to a lambda the caller passes in. SuspectedFaultBannerCard reuses
 * StatusPill, and FiberCoreBadge reuses FiberColorSwatch, so a change to either of those shows up
 * in both places.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.CellTower
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.DeviceHub
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Lan
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.SettingsEthernet
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.model.AssetType
import com.example.model.MonitoringConnectivityState
import com.example.model.ReadingSource
import com.example.model.SuspectedFaultArea
import com.example.model.SyncState
import com.example.model.formatAgeShort
import com.example.model.Tia598FiberColors
import com.example.ui.theme.electricBlueBright
import com.example.ui.theme.electricBlueContainer
import com.example.ui.theme.electricBlueLight
import com.example.ui.theme.electricBlueMuted
import com.example.ui.theme.inkMuted
import com.example.ui.theme.inkPrimary
import com.example.ui.theme.inkSecondary
import com.example.ui.theme.midnightBorder
import com.example.ui.theme.midnightElevated
import com.example.ui.theme.midnightSurface
import com.example.ui.theme.sunsetOrange
import com.example.ui.theme.sunsetOrangeContainer
import com.example.ui.theme.sunsetOrangeLight

// Common rounded shapes
val boxShapeSmall = RoundedCornerShape(4.dp)
/**
 * The 6.dp shape rounds the full-width connectivity banner and the fault card, while the 4.dp
 * small shape is used by pills, the sync chip and the core badge.
 */
val boxShapeMedium = RoundedCornerShape(6.dp)
val boxShapeLarge = RoundedCornerShape(8.dp)

/**
 * Overrides only the unselected container, label and icon colors and the selected container, label
 * and leading-icon colors. Every other slot, such as the disabled colors, keeps the
 * FilterChipDefaults values. This must be called during composition because filterChipColors is
 * itself composable.
 */
@Composable
fun minimalFilterChipColors(): SelectableChipColors = FilterChipDefaults.filterChipColors(
    containerColor = midnightSurface,
    labelColor = inkSecondary,
    iconColor = inkSecondary,
    selectedContainerColor = electricBlueContainer,
    selectedLabelColor = electricBlueMuted,
    selectedLeadingIconColor = electricBlueLight
)

/**
 * enabled is fixed to true, so the disabled border colors from FilterChipDefaults are never
 * chosen. Both widths are 1.dp, so selecting a chip changes only its border color and never its
 * size. Pass the same selected flag that the chip itself receives.
 */
@Composable
fun minimalFilterChipBorder(selected: Boolean): BorderStroke = FilterChipDefaults.filterChipBorder(
    enabled = true,
    selected = selected,
    borderColor = midnightBorder,
    selectedBorderColor = electricBlueBright,
    borderWidth = 1.dp,
    selectedBorderWidth = 1.dp
)

// Material icon for each asset type
fun assetIcon(type: AssetType): ImageVector {
    // Any AssetType not listed falls to the else branch and gets Hub, the same icon as TJ_CLOSURE.
    // An unlisted type therefore still renders, but it looks like a closure.
    return when (type) {
        AssetType.MIKROTIK_ROUTER -> Icons.Filled.Router
        AssetType.OLT -> Icons.Filled.Dns
        AssetType.MANAGED_SWITCH -> Icons.Filled.Lan
        AssetType.ODF -> Icons.Filled.SettingsEthernet
        AssetType.TJ_CLOSURE -> Icons.Filled.Hub
        AssetType.SPLITTER -> Icons.Filled.AccountTree
        AssetType.ONU -> Icons.Filled.DeviceHub
        AssetType.POLE -> Icons.Filled.CellTower
        AssetType.CUSTOMER_ENDPOINT -> Icons.Filled.Home
        else -> Icons.Filled.Hub
    }
}

/**
 * dark defaults to true and picks the lighter tint of each pair. Several types share a pair: OLT
 * with SPLITTER, ONU with CUSTOMER_ENDPOINT, and ODF with POLE and the else fallback. Changing one
 * member of a pair does not change the others.
 */
fun assetAccentColor(type: AssetType, dark: Boolean = true): Color {
    return when (type) {
        AssetType.MIKROTIK_ROUTER -> if (dark) Color(0xFF60A5FA) else Color(0xFF235AC0)
        AssetType.OLT -> if (dark) Color(0xFFC2A4FF) else Color(0xFF6341AE)
        AssetType.MANAGED_SWITCH -> if (dark) Color(0xFF5EEAD4) else Color(0xFF087B70)
        AssetType.ODF -> if (dark) Color(0xFF9BB1CB) else Color(0xFF435B78)
        AssetType.TJ_CLOSURE -> if (dark) Color(0xFFFFA96D) else Color(0xFF9F4811)
        AssetType.SPLITTER -> if (dark) Color(0xFFC2A4FF) else Color(0xFF6341AE)
        AssetType.ONU -> if (dark) Color(0xFF86EFAC) else Color(0xFF237345)
        AssetType.POLE -> if (dark) Color(0xFF9BB1CB) else Color(0xFF435B78)
        AssetType.CUSTOMER_ENDPOINT -> if (dark) Color(0xFF86EFAC) else Color(0xFF237345)
        else -> if (dark) Color(0xFF9BB1CB) else Color(0xFF435B78)
    }
}

/**
 * Minimal status pill with an optional leading dot.
 */
@Composable
fun StatusPill(
    label: String,
    color: Color,
    containerColor: Color,
    modifier: Modifier = Modifier,
    dot: Boolean = true
) {
    // The outline is the content color at 40% alpha. One color argument therefore drives the dot,
    // the text and the border, and only the background comes from containerColor.
    Surface(
        modifier = modifier,
        shape = boxShapeSmall,
        color = containerColor,
        border = BorderStroke(1.dp, color.copy(alpha = 0.4f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When dot is false, the Row holds only the Text, so spacedBy adds no leading gap.
            if (dot) {
                Box(
                    modifier = Modifier
                        .size(5.dp)
                        .clip(CircleShape)
                        .background(color)
                )
            }
            // A single line with an ellipsis keeps the pill's height fixed. Long labels are cut
            // off instead of wrapping.
            Text(
                text = label,
                color = color,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Reading source and age indicator.
 */
@Composable
fun ReadingAgeBadge(
    observedAtMs: Long?,
    source: ReadingSource,
    modifier: Modifier = Modifier
) {
    // A null timestamp and a non-positive one are both treated as missing, so formatAgeShort is
    // only called with a positive value. For example, observedAtMs = 0 gives "No data".
    val ageText = if (observedAtMs == null || observedAtMs <= 0) "No data" else formatAgeShort(observedAtMs)
    // Only LIVE_LAN and LAB_SIMULATOR count as direct; every other source is shown in orange.
    val isDirectLive = source == ReadingSource.LIVE_LAN || source == ReadingSource.LAB_SIMULATOR
    // The missing-data branch is checked first. A live source with no timestamp therefore shows
    // muted ink rather than blue.
    val accent = when {
        observedAtMs == null || observedAtMs <= 0L -> inkMuted
        isDirectLive -> electricBlueLight
        else -> sunsetOrangeLight
    }
    // The result reads like "<source label> · No data", cut to one line.
    Text(
        text = "${source.label} · $ageText",
        color = accent,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier
    )
}

/**
 * Sync / Offline Network Status Indicator Chip (Electric Blue & Sunset Orange).
 */
@Composable
fun SyncStateChip(
    syncState: SyncState,
    count: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // None of these five `when` expressions has an else branch. A new SyncState value will not
    // compile until each one handles it. SAVED_LOCALLY and NEEDS_ATTENTION share their colors and
    // differ only in icon and label.
    val bgColor = when (syncState) {
        SyncState.SYNCED -> midnightSurface
        SyncState.SAVED_LOCALLY -> sunsetOrangeContainer
        SyncState.NEEDS_ATTENTION -> sunsetOrangeContainer
    }
    val accentColor = when (syncState) {
        SyncState.SYNCED -> electricBlueLight
        SyncState.SAVED_LOCALLY -> sunsetOrange
        SyncState.NEEDS_ATTENTION -> sunsetOrange
    }
    val borderColor = when (syncState) {
        SyncState.SYNCED -> midnightBorder
        SyncState.SAVED_LOCALLY -> sunsetOrange.copy(alpha = 0.6f)
        SyncState.NEEDS_ATTENTION -> sunsetOrange.copy(alpha = 0.6f)
    }
    val icon = when (syncState) {
        SyncState.SYNCED -> Icons.Filled.CloudDone
        SyncState.SAVED_LOCALLY -> Icons.Filled.CloudOff
        SyncState.NEEDS_ATTENTION -> Icons.Filled.SyncProblem
    }
    // count is used only in the two non-synced labels. For example, SAVED_LOCALLY with count 3
    // shows "Local (3)", while SYNCED ignores count entirely.
    val textLabel = when (syncState) {
        SyncState.SYNCED -> "Synced"
        SyncState.SAVED_LOCALLY -> "Local ($count)"
        SyncState.NEEDS_ATTENTION -> "Conflict ($count)"
    }

    // clip comes before clickable so the ripple stays inside the rounded corners. The fixed test
    // tag lets UI tests find the chip.
    Surface(
        modifier = modifier
            .clip(boxShapeSmall)
            .clickable(onClick = onClick)
            .testTag("sync_state_chip"),
        shape = boxShapeSmall,
        color = bgColor,
        border = BorderStroke(1.dp, borderColor)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon's contentDescription reuses the label text, so it announces the same state
            // and count as the visible text.
            Icon(
                imageVector = icon,
                contentDescription = textLabel,
                modifier = Modifier.size(13.dp),
                tint = accentColor
            )
            Text(
                text = textLabel,
                style = MaterialTheme.typography.labelSmall,
                color = accentColor
            )
        }
    }
}

/**
 * Connectivity / simulator status banner.
 */
@Composable
fun ConnectivityBanner(
    connectivityState: MonitoringConnectivityState,
    internetOffline: Boolean,
    observedAtMs: Long,
    onActionClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Orange warning styling applies when the LAN/VPN is unreachable or the internet is offline.
    // SIMULATOR_ACTIVE on its own keeps the blue styling.
    val isWarningOrError = connectivityState == MonitoringConnectivityState.CONNECTIVITY_UNAVAILABLE || internetOffline
    val accent = if (isWarningOrError) sunsetOrange else electricBlueLight
    
    val bgColor = if (isWarningOrError) sunsetOrangeContainer else midnightSurface
    val borderColor = if (isWarningOrError) sunsetOrange.copy(alpha = 0.6f) else midnightBorder
    
    // The branch order sets the priority: CONNECTIVITY_UNAVAILABLE, then internetOffline, then
    // SIMULATOR_ACTIVE. For example, an unreachable state with internetOffline true shows
    // ErrorOutline, and the title below follows the same order.
    val icon = when {
        connectivityState == MonitoringConnectivityState.CONNECTIVITY_UNAVAILABLE -> Icons.Filled.ErrorOutline
        internetOffline -> Icons.Filled.CloudOff
        connectivityState == MonitoringConnectivityState.SIMULATOR_ACTIVE -> Icons.Filled.Science
        else -> Icons.Filled.Lan
    }

    val title = when {
        // Unlike ReadingAgeBadge, this passes observedAtMs to formatAgeShort with no guard for zero or
        // negative values.
        connectivityState == MonitoringConnectivityState.CONNECTIVITY_UNAVAILABLE -> "LAN / VPN Unreachable · Cached ${formatAgeShort(observedAtMs)}"
        // This title is the only one with no age, because it states that edits are queued instead.
        internetOffline -> "Internet Offline · LAN Active · Edits Queued"
        connectivityState == MonitoringConnectivityState.SIMULATOR_ACTIVE -> "Simulator Active · ${formatAgeShort(observedAtMs)}"
        else -> "Direct LAN · ${formatAgeShort(observedAtMs)}"
    }

    // The whole full-width banner is the tap target, and onActionClick fires for every state.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onActionClick)
            .testTag("connectivity_banner"),
        shape = boxShapeMedium,
        color = bgColor,
        border = BorderStroke(1.dp, borderColor)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = icon,
                contentDescription = title,
                modifier = Modifier.size(16.dp),
                tint = accent
            )
            // weight(1f) gives the title whatever width is left after the icon and the trailing
            // label. A long title is cut with an ellipsis, so the "Ops" text stays visible.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
                color = if (isWarningOrError) sunsetOrangeLight else inkPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // "Ops" is plain text with no click handler of its own; taps reach onActionClick
            // through the Surface.
            Text(
                text = "Ops",
                style = MaterialTheme.typography.labelSmall,
                color = accent
            )
        }
    }
}

/**
 * Suspected fault banner card (Sunset Orange).
 */
@Composable
fun SuspectedFaultBannerCard(
    fault: SuspectedFaultArea,
    onInspectClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The test tag includes sharedAsset.id, so each card in a list of faults gets a distinct tag.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onInspectClick)
            .testTag("suspected_fault_card_${fault.sharedAsset.id}"),
        shape = boxShapeMedium,
        color = sunsetOrangeContainer,
        border = BorderStroke(1.dp, sunsetOrange)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(
                    imageVector = Icons.Filled.WarningAmber,
                    contentDescription = "Suspected fault",
                    modifier = Modifier.size(18.dp),
                    tint = sunsetOrange
                )
                Text(
                    text = "FAULT · ${fault.sharedAsset.name}",
                    style = MaterialTheme.typography.titleSmall,
                    color = sunsetOrangeLight,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // Shows affected ONUs over all mapped ONUs on the branch. For example, 3 affected
                // out of 8 gives "3/8 DOWN". The pill has no dot and a dark background against the
                // orange card.
                StatusPill(
                    label = "${fault.affectedOnuIds.size}/${fault.totalMappedOnusOnBranch} DOWN",
                    color = sunsetOrange,
                    containerColor = midnightSurface,
                    dot = false
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the first two observations are listed, each as "name (reason)" and joined
                // with " · ". Extra observations are dropped from the text rather than counted. An
                // empty list gives an empty string unless hasPartialData adds its suffix.
                val detailText = buildString {
                    append(fault.observations.take(2).joinToString(" · ") { "${it.onuName} (${it.disconnectReason})" })
                    if (fault.hasPartialData) {
                        append(" · Partial data")
                    }
                }
                Text(
                    text = detailText,
                    style = MaterialTheme.typography.labelSmall,
                    color = inkSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // A fixed 8.dp gap keeps the cut-off detail text from touching the "Trace" label.
                Spacer(Modifier.width(8.dp))
                // "Trace" is only a label; tapping anywhere on the card calls onInspectClick.
                Text(
                    text = "Trace",
                    style = MaterialTheme.typography.labelMedium,
                    color = electricBlueLight
                )
            }
        }
    }
}

/**
 * Compact fiber core colour badge.
 */
@Composable
fun FiberCoreBadge(
    core: Int,
    coreName: String?,
    modifier: Modifier = Modifier
) {
    // Both core and coreName are passed to colorHexForCore, and its result is used as packed ARGB
    // for the Color constructor.
    val argb = Tia598FiberColors.colorHexForCore(core, coreName)
    val color = Color(argb)
    // A positive core gives "C#<core> <name>", taking coreName when present and otherwise
    // colorNameForCore(core). For example, core 2 with a null coreName uses colorNameForCore(2). A
    // core of zero or below shows "Patch", but the swatch still uses whatever color
    // colorHexForCore returned.
    val displayLabel = if (core > 0) "C#$core ${coreName ?: Tia598FiberColors.colorNameForCore(core)}" else "Patch"
    
    Surface(
        modifier = modifier,
        shape = boxShapeSmall,
        color = midnightElevated,
        border = BorderStroke(1.dp, midnightBorder)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Passing 10.dp here replaces the swatch's default 16.dp size modifier.
            FiberColorSwatch(color = color, modifier = Modifier.size(10.dp))
            Text(
                text = displayLabel,
                style = MaterialTheme.typography.labelSmall,
                color = inkPrimary
            )
        }
    }
}

/**
 * Small circular fiber colour swatch.
 */
@Composable
fun FiberColorSwatch(
    color: Color,
    modifier: Modifier = Modifier.size(16.dp)
) {
    // The size lives in the default modifier argument. A caller that passes any modifier must
    // include a size itself, or the empty Box is measured at zero. The border uses the theme
    // outline color and is drawn after the clip and fill, so it rings the circle.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(color)
            .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
    )
}
