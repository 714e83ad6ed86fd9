package com.example

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.AccountTree
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.ui.screens.MonitorMint
import com.example.ui.theme.InkMuted
import com.example.ui.theme.MidnightBlack
import com.example.ui.theme.MidnightBorder
import com.example.ui.theme.MidnightBorderSubtle
import com.example.ui.theme.MidnightSurface

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            FieldFiberTheme {
                // remember keeps one session for the life of this composition, so recomposing
                // never rebuilds it or rereads preferences.
                val session = remember { FiberOpsSession(getSharedPreferences("fiber_ops_session", Context.MODE_PRIVATE)) }
                // Delegating to the returned state makes sign-in and sign-out recompose this block
                // and switch the AnimatedContent target.
                val authenticated by session.authenticated()
                AnimatedContent(
                    targetState = authenticated,
                    transitionSpec = {
                        if (targetState) {
                            // Entering the signed-in shell uses a stronger zoom (1.055 over 900
                            // ms) than returning to the gate (1.018 over 720 ms). In both
                            // directions each fade is shorter than its scale, so opacity settles
                            // before the zoom does.
                            fadeIn(animationSpec = tween(700, easing = FastOutSlowInEasing)) +
                                scaleIn(initialScale = 1.055f, animationSpec = tween(900, easing = FastOutSlowInEasing)) togetherWith
                                fadeOut(animationSpec = tween(520, easing = FastOutSlowInEasing)) +
                                scaleOut(targetScale = 0.975f, animationSpec = tween(620, easing = FastOutSlowInEasing))
                        } else {
                            fadeIn(animationSpec = tween(520, easing = FastOutSlowInEasing)) +
                                scaleIn(initialScale = 1.018f, animationSpec = tween(720, easing = FastOutSlowInEasing)) togetherWith
                                fadeOut(animationSpec = tween(380, easing = FastOutSlowInEasing)) +
                                scaleOut(targetScale = 0.985f, animationSpec = tween(480, easing = FastOutSlowInEasing))
                        }
                    },
                    label = "field-fiber-session",
                ) { signedIn ->
                    if (signedIn) {
                        // Sign-out flips the session state back to false, which disposes this
                        // shell and everything it remembered.
                        AuthenticatedFiberOpsShell(onSignOut = session::signOut)
                    } else {
                        FiberOpsLoginGate(session = session)
                    }
                }
            }
        }
    }
}

@Composable
private fun AuthenticatedFiberOpsShell(onSignOut: () -> Unit) {
    // Remembered inside the signed-in branch, so a new sign-in after sign-out gets a fresh
    // repository.
    val repository = remember {
        FiberOpsRepository(
            nmsLive = RemoteFiberOpsApi(BuildConfig.ONYX_API_BASE_URL),
        ) { FiberOpsFixtures.incidents }
    }
    // Feature access is always derived from VlanRole.NOC here, whatever account signed in.
    val access = remember {
        DemoAccess(
            network = VlanRole.NOC.canOpen(FiberFeature.Network),
            photo = VlanRole.NOC.canOpen(FiberFeature.Photo),
            qr = VlanRole.NOC.canOpen(FiberFeature.QRCode),
        )
    }
    // This scope is cancelled when the shell leaves composition, for example on sign-out.
    val scope = rememberCoroutineScope()

    FiberOpsShell(repository = repository, access = access, scope = scope, onSignOut = onSignOut)
}

/**
 * Declaration order is the order of the bottom tab bar. The testTag values are what UI tests look
 * up.
 */
private enum class FiberTab(val label: String, val icon: ImageVector, val testTag: String) {
        Network("Network", Icons.Outlined.AccountTree, "fiber-tab-network"),
        Qr("QR Code", Icons.Rounded.QrCode2, "fiber-tab-qr"),
        Photo("Photo", Icons.Outlined.PhotoCamera, "fiber-tab-photo"),
        Tools("Tools", Icons.Filled.Settings, "fiber-tab-tools"),
}

@Composable
private fun AuthenticatedFiberOpsShell(
    compact: Boolean,
    medium: Boolean,
    dark: Boolean,
    sidebarZoom: Float,
    searchQuery: MutableState<String?>,
    selectedTab: MutableState<FiberTab>,
    incidentId: String?,
    alertDraft: AlertDraftPayload?,
    onRiskFilter: (String) -> Unit,
    onClearAlertDraft: () -> Unit,
    onSignOut: () -> Unit,
) {
    // Compact layouts get no side rail, so no width is reserved for one.
    val sidebarWidth = if (compact) 0.dp else if (medium) 64.dp else 70.dp

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (compact && dark) MidnightBlack else MidnightSurface),
    ) {
        // Selecting from the rail sets the query to an empty string. The bottom bar sets it to
        // null, so the two paths leave different values.
        Row(Modifier.fillMaxSize().background(if (compact && dark) MidnightBlack else MidnightSurface)) {
            if (!compact) SideRail(
                medium = medium,
                selectedTab = selectedTab.value,
                onSelect = {
                    searchQuery.value = ""
                    selectedTab.value = it
                },
                width = sidebarWidth,
            )
            Column(Modifier.fillMaxSize()) {
                // weight(1f) lets the tab content take the height left after the status chrome or
                // the bottom bar. New content slides up 16 px, and old content leaves 8 px upward.
                AnimatedContent(
                    targetState = selectedTab.value,
                    transitionSpec = {
                        (fadeIn(animationSpec = tween(220, easing = FastOutSlowInEasing)) +
                            slideInVertically(animationSpec = tween(320, easing = FastOutSlowInEasing)) { 16 }) togetherWith
                            (fadeOut(animationSpec = tween(160, easing = FastOutSlowInEasing)) +
                                slideOutVertically(animationSpec = tween(220, easing = FastOutSlowInEasing)) { -8 })
                    },
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    label = "embedded-tab-content",
                ) { tab ->
                    when (tab) {
                        FiberTab.Network -> FiberNetworkModule(Modifier.fillMaxSize(), compact, medium, searchQuery.value, { searchQuery.value = it }, onRiskFilter, sidebarZoom)
                        FiberTab.Qr -> FiberQrModule(Modifier.fillMaxSize(), compact, sidebarZoom = sidebarZoom)
                        FiberTab.Photo -> FiberPhotoModule(Modifier.fillMaxSize(), compact, incidentId, alertDraft, onClearAlertDraft, sidebarZoom = sidebarZoom)
                        FiberTab.Tools -> ToolsPlaceholder(Modifier.fillMaxSize(), compact, medium, onSignOut = onSignOut, onFeature = {})
                    }
                }
                if (!compact) StatusChrome(dark)
                // Bottom tab bar for compact layouts; picking a tab clears the search query.
                AnimatedVisibility(visible = compact) {
                    // Once compact turns false, this column keeps drawing through its exit
                    // animation. The compact checks inside then take their non-compact branches
                    // (51 dp height, no padding, subtle border).
                    Column(
                        Modifier
                            .background(if (compact && dark) MidnightBlack else MidnightSurface)
                            .navigationBarsPadding(),
                    ) {
                        HorizontalDivider(color = if (compact && dark) MidnightBorder else MidnightBorderSubtle)
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .height(if (compact) 62.dp else 51.dp)
                                .padding(horizontal = if (compact) 7.dp else 0.dp),
                        ) {
                            for (tab in FiberTab.entries) {
                                val isSelected = selectedTab.value == tab
                                // In compact mode the selected tab uses a fixed mint or teal
                                // accent instead of the tab's own accent.
                                val accent = if (compact && isSelected) {
                                    if (dark) MonitorMint else Color(0xFF00675D)
                                } else {
                                    tab.accent(dark)
                                }
                                val fill = if (isSelected) {
                                    // The selected fill is tinted at 17% alpha in compact mode and
                                    // 10% otherwise. Unselected tabs stay transparent.
                                    accent.copy(alpha = if (compact) 0.17f else 0.1f)
                                } else {
                                    Color.Transparent
                                }
                                // weight(1f) splits the row evenly, a quarter for each of the four
                                // tabs.
                                var tabModifier = Modifier.weight(1f).fillMaxSize()
                                if (compact) {
                                    // Padding comes before clip, so the rounded shape is inset.
                                    // The fill and click ripple applied afterwards stay inside it.
                                    tabModifier = tabModifier
                                        .padding(horizontal = 3.dp, vertical = 5.dp)
                                        .clip(RoundedCornerShape(13.dp))
                                }
                                Column(
                                    modifier = tabModifier
                                        .background(fill)
                                        .clickable(role = Role.Tab) {
                                            // The query is cleared before the tab switch, so the
                                            // new tab never sees the old search.
                                            searchQuery.value = null
                                            selectedTab.value = tab
                                        }
                                        .semantics { selected = isSelected }
                                        .testTag(tab.testTag),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    // The icon has no content description because the label below
                                    // names the tab. The selected semantics carry the state.
                                    Icon(
                                        tab.icon,
                                        contentDescription = null,
                                        modifier = Modifier.size(20.dp),
                                        tint = if (isSelected) accent else InkMuted,
                                    )
                                    Text(
                                        tab.label,
                                        color = if (isSelected) accent else InkMuted,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
