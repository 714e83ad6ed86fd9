/*
 * Builds the settings screen as one lazy scrolling list and turns the signed-in Firebase user into
 * the account details shown at its top. OpsSettingsScreen reads a FiberOpsUiState snapshot and
 * lays out cards in a fixed order. Some cards appear only when a callback is non-null or the state
 * allows it: the retry notice when the workspace is null, the simulator card when it is not.
 * accountInfo reduces the user's uid, email, name and providers to an AccountInfo, which
 * AccountSummary reads once and draws. The screen's buttons hand their actions to the caller's
 * callbacks, except the CSV button, which opens the share sheet itself.
 */
package com.example.ui.screens

import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Science
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.AccountLicenceStatus
import com.example.R
import com.example.hasAccountSecurityLinks
import com.example.model.SimulatorScenario
import com.example.viewmodel.FiberOpsUiState
import com.google.firebase.auth.FirebaseAuth

/**
 * The settings screen: the account, backup, appearance, the network designer and the
 * simulator.
 */
@Composable
fun OpsSettingsScreen(
    uiState: FiberOpsUiState,
    currentUserEmail: String,
    designMode: String?,
    appearance: @Composable () -> Unit,
    onBackup: () -> Unit,
    onRetryImport: () -> Unit,
    onOpenDesigner: (() -> Unit)?,
    onOpenDesignerSetup: (() -> Unit)?,
    onSaveReadings: () -> Unit,
    onToggleSimulator: (Boolean) -> Unit,
    onSelectScenario: (SimulatorScenario) -> Unit,
    onSignOut: () -> Unit,
    extraContent: @Composable () -> Unit = {},
    onLoadDemo: (() -> Unit)? = null,
    onRemoveDemo: (() -> Unit)? = null,
    onGenerateCsvReport: (() -> String)? = null,
) {
    // The conditional item blocks below change how many items the list has, but they never change
    // the order of the items that remain.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The title column takes the leftover width through weight(1f), so the Sign out button
        // stays at the end of the row however long the email is.
        item {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.weight(1f)) {
                    Text("Settings", style = MaterialTheme.typography.titleLarge)
                    // A blank or whitespace-only email draws no second line, so the header shrinks
                    // to the title alone.
                    if (currentUserEmail.isNotBlank()) {
                        Text(currentUserEmail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                TextButton(onClick = onSignOut) { Text("Sign out") }
            }
        }
        // AccountSummary draws nothing when no user is signed in or reading the user throws, so
        // this item can take no space at all.
        item { AccountSummary() }
        item(content = OpsSettingsScreenItems.proUpgradeItem)
        item(content = OpsSettingsScreenItems.trialBuyCardItem)
        item { AccountPrivacyCard() }
        item {
            // The whole card is the click target for onBackup. The trailing "Upload" text is only
            // a label, not a separate button.
            OutlinedCard(onClick = onBackup, Modifier.fillMaxWidth()) {
                SystemSettingRow(
                    title = "Backup network to Google Drive",
                    subtitle = "Save a private backup to your Google Drive app data.",
                    trailing = {
                        Text("Upload", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                    },
                )
            }
        }
        // The stored network could not be opened, so offer a retry.
        if (uiState.workspace == null) {
            // The message and the retry button share one item, so they scroll and appear together.
            item {
                Text(
                    "The network stored on this phone could not be opened. Try again, or restore it from Google Drive.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The screen never clears this state itself. The item goes away only when the
                // caller supplies a new state whose workspace is non-null.
                TextButton(onClick = onRetryImport) { Text("Retry import") }
            }
        }

        item { appearance() }

        // The designer entry points, shown when either is available.
        if (onOpenDesigner != null || onOpenDesignerSetup != null) {
            item {
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ActionGlyph(Icons.Filled.AccountTree, MaterialTheme.colorScheme.tertiary)
                        Column {
                            Text("Network designer", style = MaterialTheme.typography.titleSmall)
                            // Each button is drawn only when its callback is non-null, so the card
                            // can hold one button or both.
                            onOpenDesigner?.let { open ->
                                TextButton(onClick = open) {
                                    // Only the exact string "guided" picks the Guided label. Any
                                    // other value, including null, shows Manual Drawing.
                                    Text(if (designMode == "guided") "Design mode · Guided Setup" else "Design mode · Manual Drawing")
                                }
                            }
                            onOpenDesignerSetup?.let { openSetup ->
                                TextButton(onClick = openSetup) { Text("Accept or cancel network design") }
                            }
                        }
                    }
                }
            }
        }

        // This condition is the opposite of the retry check above, so exactly one of the retry
        // notice and the simulator card is shown.
        if (uiState.workspace != null) {
            item {
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            ActionGlyph(Icons.Filled.Science, MaterialTheme.colorScheme.tertiary)
                            Text("Lab Simulator", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                            // The switch shows uiState.simulatorMode and keeps no state of its
                            // own. It moves only when onToggleSimulator leads to a new state with
                            // the flag changed.
                            Switch(checked = uiState.simulatorMode, onCheckedChange = onToggleSimulator)
                        }
                        // The simulator has nothing to run against an empty network, so say
                        // what is missing.
                        if (uiState.simulatorMode && uiState.assets.isEmpty()) {
                            Text(
                                "The simulator plays its scenarios on the devices in your " +
                                    "network, and this network has none yet. Add your devices, " +
                                    "or load the demo network to try every scenario.",
                                modifier = Modifier.padding(top = 6.dp).testTag("simulator_empty_network"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // When there is no onLoadDemo, the empty-network message is shown
                            // alone with nothing to tap.
                            if (onLoadDemo != null) {
                                TextButton(onClick = onLoadDemo) { Text("Load the demo network") }
                            }
                        } else if (uiState.simulatorMode) {
                            // Draws one button per SimulatorScenario entry, in declaration order.
                            // Only the entry equal to uiState.simulatorScenario gets the check
                            // mark, bold text and the hint below it.
                            SimulatorScenario.entries.forEach { scenario ->
                                val selected = scenario == uiState.simulatorScenario
                                TextButton(
                                    onClick = { onSelectScenario(scenario) },
                                    modifier = Modifier.testTag("scenario_${scenario.name}"),
                                ) {
                                    Text(
                                        if (selected) "✓ ${scenario.title}" else scenario.title,
                                        fontWeight = if (selected) FontWeight.Bold else null,
                                    )
                                }
                                // The hint adds a sentence to the subtitle. For example, a
                                // subtitle "Fibre cut" becomes "Fibre cut. Open Monitor to see the
                                // readings and alerts."
                                if (selected) {
                                    Text(
                                        "${scenario.subtitle}. Open Monitor to see the readings and alerts.",
                                        modifier = Modifier.padding(start = 12.dp, bottom = 4.dp),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                        // Needs both conditions. A loaded demo with no onRemoveDemo callback shows
                        // no removal button.
                        if (uiState.demoNetworkLoaded && onRemoveDemo != null) {
                            TextButton(onClick = onRemoveDemo) { Text("Remove the demo network") }
                        }
                        // Shown whenever the simulator card is, whether or not simulator mode is
                        // on.
                        TextButton(onClick = onSaveReadings) { Text("Record these results into the network history") }
                        // The CSV text goes to the share sheet.
                        onGenerateCsvReport?.let { generate ->
                            val context = LocalContext.current
                            // generate() runs on each tap, not when the screen is composed, so the
                            // shared text holds the data as it is at tap time. It travels as
                            // EXTRA_TEXT with the text/csv type, and createChooser makes the
                            // system show an app picker every time.
                            TextButton(onClick = {
                                val send = Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_TEXT, generate())
                                context.startActivity(Intent.createChooser(send, "CSV report"))
                            }) { Text("Generate CSV report") }
                        }
                    }
                }
            }
        }

        // extraContent defaults to an empty lambda, so this item is always present but may draw
        // nothing.
        item { extraContent() }

        item { ReportBugCard() }

        // Shown when a privacy or deletion link, or an account security link, is available.
        if ("https://app-site.example/privacy.html".isNotBlank() ||
            "https://app-site.example/delete-account.html".isNotBlank() ||
            hasAccountSecurityLinks()
        ) {
            item { AccountPolicyCard() }
        }

        item { AddDeviceHelpCard() }
        item { SurveyLendingCard() }
        item { DataSharingCard() }
        item(content = OpsSettingsScreenItems.adPrivacyOptionsItem)
        item(content = OpsSettingsScreenItems.adBannerItem)
        item(content = OpsSettingsScreenItems.footerSpacerItem)
        item(content = OpsSettingsScreenItems.aboutItem)
    }
}

/**
 * Matches the whole uid only. That means lowercase letters or digits, then "_p_880", then a
 * captured group of "1" followed by exactly nine digits. Any extra character makes the match fail.
 */
private val phoneUid = Regex("^[a-z0-9]+_p_880(1\\d{9})$")

/**
 * Returns null for a null or blank uid, and AccountSummary then draws nothing. Any other uid
 * always gives a result, even with no email, name or providers.
 */
internal fun accountInfo(uid: String?, email: String?, displayName: String?, providers: List<String>): AccountInfo? {
    if (uid.isNullOrBlank()) return null
    // Example: the uid "abc_p_8801712345678" captures "1712345678", which becomes the phone
    // "01712345678". A uid that does not match leaves phone null.
    val phone = phoneUid.find(uid)?.groupValues?.get(1)?.let { "0$it" }
    val cleanEmail = email?.trim().orEmpty()
    val cleanName = displayName?.trim().orEmpty()
    // Show one identity, not two that say the same thing.
    val title = phone ?: cleanEmail.ifBlank { cleanName.ifBlank { "Signed in" } }
    // A phone match wins over the providers, so a phone account is never labelled as a Google
    // account. AccountSummary compares this exact "Mobile number + PIN" text to choose its icon,
    // so both places must change together.
    val method = when {
        phone != null -> "Mobile number + PIN"
        "google.com" in providers -> "Google account"
        else -> "Signed in"
    }
    // The display name is shown only when it adds something to the title.
    val subtitle = cleanName.takeIf { it.isNotBlank() && it != title && it != phone }
    // Takes the first letter or digit of the trimmed name, or of the title if the name is blank,
    // and uppercases it. For example, "  ada" gives "A", and the fallback title "Signed in" gives
    // "S". A string with no letter or digit gives "?".
    val initial = (cleanName.ifBlank { title }).firstOrNull { it.isLetterOrDigit() }?.uppercase() ?: "?"
    return AccountInfo(title, subtitle, method, initial)
}

/**
 * Shows whose account this is: the identity, how it signed in, and the licence status.
 */
@Composable
private fun AccountSummary() {
    // Read once and remembered rather than on every recomposition.
    val info = remember { runCatching { FirebaseAuth.getInstance().currentUser }.getOrNull()?.let { accountInfo(it.uid, it.email, it.displayName, it.providerData.map { p -> p.providerId }) } } ?: return
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 10.dp).testTag("account_summary"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 40dp circle that holds either the phone icon or the initial, centred by the Box inside
        // it.
        Surface(
            modifier = Modifier.size(40.dp),
            shape = androidx.compose.foundation.shape.CircleShape,
            color = MaterialTheme.colorScheme.primaryContainer,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // Compares against the method text built in accountInfo. Phone sign-ins show an
                // icon, and every other sign-in shows the initial.
                if (info.method == "Mobile number + PIN") {
                    Icon(
                        imageVector = Icons.Filled.Phone,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                } else {
                    Text(info.initial, color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(info.title, style = MaterialTheme.typography.titleSmall)
            // The extra line appears only when accountInfo kept the display name as a subtitle.
            info.subtitle?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
            Text("Signed in with ${info.method}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            AccountLicenceStatus()
        }
    }
}

/**
 * A collapsible summary of how account data is handled, closed by default.
 */
@Composable
internal fun AccountPrivacyCard() {
    // rememberSaveable keeps the open or closed state across configuration changes and saved-state
    // restores. The card starts closed.
    var expanded by rememberSaveable { mutableStateOf(false) }
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
            val header = stringResource(R.string.account_privacy)
            // This word is passed to clickable as onClickLabel, so accessibility services announce
            // "Show" or "Hide" as the action the row performs.
            val toggle = if (expanded) "Hide" else "Show"
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClickLabel = toggle) { expanded = !expanded }
                    .padding(vertical = 8.dp)
                    .testTag("account_privacy_header"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(header, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                // The icon has no content description because the row's click label already
                // describes the action.
                Icon(
                    if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // AnimatedVisibility animates the bullets in and out. Once the exit animation ends,
            // they leave the composition.
            AnimatedVisibility(visible = expanded) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A fixed list of bullet lines, rebuilt on each composition while the card is
                    // open, each drawn as a bullet and wrapped text aligned at the top.
                    listOf(
                        "Network data is shared between the people you invite and stored in Google Firebase.",
                        "Your name and email appear in the audit log of what your team changes.",
                        "A phone registered from this app may send a coarse approximate location with a shared link. It is used only to spot fake registrations and is deleted automatically.",
                        "Failed sign-ins count against this account for 24 hours, so the mobile number and PIN sign-in cannot be guessed.",
                    ).forEach { line ->
                        Row(verticalAlignment = Alignment.Top) {
                            Text("•", modifier = Modifier.padding(end = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(line, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}
