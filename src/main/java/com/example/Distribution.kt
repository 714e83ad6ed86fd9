/*
 * Decides from the signed-in account's licence state whether the app content is composed, and
 * draws the trial card, the trial reminder, the licence screen, the direct update prompt and the
 * account screen's licence line. LicenceGate owns the state: it seeds it from
 * LicenceKeeper.stored, then replaces it with LicenceKeeper.refresh inside an effect keyed on an
 * attempt counter, and every retry or finished payment sheet bumps that counter. A purchase goes
 * through one buy lambda that launches licenceGateCheckout with the gate's own state holders. A
 * page URL written into payUrlState overlays PaymentSheet, whose result sets justPaid and runs the
 * check again. During a trial the offer reaches TrialBuyCard through LocalTrialOffer rather than
 * through parameters, and day-based throttles for the reminder and the update prompt live in two
 * private SharedPreferences files.
 */
package com.example

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import androidx.credentials.CredentialManager
import androidx.core.content.pm.PackageInfoCompat
import com.example.auth.signOutUser
import com.example.licence.BuyOffer
import com.example.licence.DirectUpdate
import com.example.licence.checkDirectUpdate
import com.example.licence.LicenceKeeper
import com.example.licence.LicenceState
import com.example.licence.PhoneNumbers
import com.example.telemetry.BackgroundMonitoringService
import com.example.ui.components.boxShapeMedium
import com.example.ui.theme.FiberOpsTheme
import com.example.ui.theme.midnightBorder
import com.example.ui.theme.midnightBlack
import com.example.ui.theme.midnightSurface
import com.example.ui.theme.electricBlue
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.launch

// The account licence gate. The app content shows only for a licensed or a
// trial account; otherwise the licence screen shows, with a way to buy.
//
// The locally stored state shows at once; the check runs in the background and
// settles whatever it found. The monitoring service stops whenever the gate holds.

val LocalTrialOffer = compositionLocalOf<TrialOffer?> { null }

/**
 * Renders nothing unless an ancestor provides a TrialOffer; within this file only LicenceGate's
 * Trial branch provides one, so the card can sit anywhere in the app content and appear only
 * during a trial.
 */
@Composable
fun TrialBuyCard() {
    val offer = LocalTrialOffer.current ?: return
    TrialBuyCardContent(offer)
}

@Composable
fun TrialBuyCardContent(offer: TrialOffer) {
    // A daysLeft of 0 or 1 reads as ends today; trialDaysLeft returns 0 only once the end time has
    // passed.
    val daysLeft = trialDaysLeft(offer.endsAt, offer.nowSeconds)
    val buy = offer.buy
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("trial_buy_card"),
        shape = boxShapeMedium,
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = "Free trial · " + if (daysLeft <= 1) "ends today" else "$daysLeft days left",
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = "Buy the lifetime licence any time: one payment, all features, free updates. Your network stays as it is.",
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.bodySmall,
            )
            // The reason the purchase is unavailable shows only when the offer exists, is
            // unavailable and carries a non-blank message; a null offer shows nothing here.
            if (buy != null && !buy.available && buy.unavailableMessage.isNotBlank()) {
                Text(text = buy.unavailableMessage, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // offer.message is the gate's buyMessage, so checkout errors and payment outcomes
            // appear on this card while the trial goes on.
            offer.message?.let { Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // Enabled only with an available offer and no checkout in flight; a null offer leaves
            // the button visible but disabled.
            Button(
                onClick = offer.onBuy,
                modifier = Modifier.fillMaxWidth().height(46.dp).testTag("trial_buy_now"),
                enabled = buy != null && buy.available && !offer.buying,
                shape = boxShapeMedium,
            ) {
                Text(
                    text = when {
                        // buying takes precedence over the price label, so the text changes as
                        // soon as the gate sets buying, before any payment page opens.
                        offer.buying -> "Opening the payment page…"
                        buy != null -> "Buy now — ${buy.label()}"
                        else -> "Buy now"
                    },
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Whether the dialog shows is decided from the stored day index when it first composes; every way
 * of closing it records that index, so later compositions on the same day start hidden.
 */
@Composable
fun TrialReminder(endsAt: Long, offer: BuyOffer?, nowSeconds: Long, onBuy: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("direct_trial", Context.MODE_PRIVATE) }
    // at most one reminder per day
    val day = nowSeconds / 86_400L
    // show is remembered without a key, so the preference is read only when this composable enters
    // composition; a new nowSeconds while it stays composed does not re-evaluate it.
    var show by remember { mutableStateOf(prefs.getLong("reminded_day", -1L) != day) }
    if (!show) return
    val daysLeft = trialDaysLeft(endsAt, nowSeconds)

    fun close() {
        // apply() writes in the background; show is cleared in the same call so the dialog
        // disappears at once either way.
        prefs.edit().putLong("reminded_day", day).apply()
        show = false
    }

    AlertDialog(
        modifier = Modifier.testTag("trial_reminder"),
        onDismissRequest = ::close,
        title = { Text("Free trial") },
        text = {
            Text(
                (
                    if (daysLeft <= 1) {
                        "Your free trial ends today."
                    } else {
                        "$daysLeft days left of your free trial."
                    }
                    ) + " After it ends the app locks until you buy the lifetime licence" +
                    (if (offer != null) " (${offer.label()}, one payment)." else ".") +
                    " Your network stays on this phone.",
            )
        },
        confirmButton = {
            if (offer != null && offer.available) {
                // close() runs before onBuy, so the reminder counts as seen for the day even if
                // the purchase is abandoned. Without an available offer only Later remains.
                TextButton(onClick = {
                    close()
                    onBuy()
                }) { Text("Buy") }
            }
        },
        dismissButton = {
            TextButton(onClick = ::close) { Text("Later") }
        },
    )
}

/**
 * All per-account state is keyed on account, so switching accounts discards the flags, messages
 * and any open payment page together with the licence state.
 */
@Composable
fun LicenceGate(user: FirebaseUser, content: @Composable () -> Unit) {
    val context = LocalContext.current
    // One keeper serves the refresh effect, the trial offer's clock and the licence screen's sign
    // out.
    val keeper = remember { LicenceKeeper(context) }
    val account = remember(user.uid) { LicenceKeeper.accountOf(user) }
    // Phone accounts arrive in E.164; the signed-in line shows them in local form.
    val emailLine = if (account.startsWith("+")) PhoneNumbers.local(account) else account
    // Seeded from storage and afterwards written only by the refresh effect below.
    var state by remember(account) { mutableStateOf(keeper.stored(account)) }
    // attempt serves only as an effect key: each increment restarts the refresh. The Check again
    // buttons and the payment sheet callback are its only writers.
    var attempt by remember(account) { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // buying, buyMessage and the payment URL are kept as MutableState holders and also delegated
    // locally, because licenceGateCheckout receives the holders and writes them from its
    // coroutine.
    val buyingState = remember(account) { mutableStateOf(false) }
    var buying by buyingState
    // Set only by a completed payment sheet and cleared by the verdict effect once a settled state
    // arrives.
    var justPaid by remember(account) { mutableStateOf(false) }
    // shown when a check settles Licensed right after a completed payment;
    // returning users with a stored Licensed state don't see it.
    var licensedNotice by remember(account) { mutableStateOf(false) }
    val buyMessageState = remember(account) { mutableStateOf<String?>(null) }
    var buyMessage by buyMessageState
    // the payment page's url while the payment sheet is open; null otherwise
    val payUrlState = remember(account) { mutableStateOf<String?>(null) }
    var payUrlMessage by payUrlState

    LaunchedEffect(account, attempt) {
        // With nobody signed in the effect does nothing and the stored state stays on screen.
        val current = Firebase.auth.currentUser ?: return@LaunchedEffect
        // Only a retry (attempt > 0) shows Checking while the refresh runs;
        // the first check keeps the stored state on screen.
        if (attempt > 0) state = LicenceState.Checking
        // If account or attempt changes while refresh runs, the effect restarts and this coroutine
        // is cancelled.
        state = keeper.refresh(current)
    }
    // After a completed payment, the next settled verdict either shows the
    // licence notice or tells that the payment is not confirmed yet.
    LaunchedEffect(state, justPaid) {
        if (!justPaid) return@LaunchedEffect
        // Checking and NeedsConnection leave justPaid set, so the decision waits for a later
        // state; every other state clears it.
        when (state) {
            LicenceState.Licensed -> {
                justPaid = false
                licensedNotice = true
                buyMessage = null
            }
            is LicenceState.Trial, is LicenceState.TrialEnded, is LicenceState.NotLicensed -> {
                justPaid = false
                buyMessage = "The payment is not confirmed yet. If you paid, the app unlocks within a minute: tap Check again or reopen the app."
            }
            LicenceState.Checking, LicenceState.NeedsConnection -> Unit
        }
    }

    // Does nothing when nobody is signed in or a checkout is already running; buying is set before
    // the coroutine launches, so a second tap is ignored.
    val buy: () -> Unit = {
        val current = Firebase.auth.currentUser
        if (current != null && !buying) {
            buying = true
            buyMessage = null
            scope.launch {
                // A payment page URL opens the payment sheet by setting payUrlMessage. Otherwise
                // the answer's message shows beside the buy button.
                licenceGateCheckout(keeper, current, buyingState, payUrlState, buyMessageState)
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        // Matching on a captured val lets the Trial, TrialEnded and NotLicensed branches read
        // their fields through smart casts.
        when (val current = state) {
            LicenceState.Licensed -> {
                content()
                // DirectUpdateOffer is composed only in the Licensed and Trial branches, so no
                // update prompt appears over the licence screen.
                DirectUpdateOffer()
                if (licensedNotice) {
                    AlertDialog(
                        onDismissRequest = { licensedNotice = false },
                        modifier = Modifier.testTag("licence_active_notice"),
                        confirmButton = {
                            TextButton(onClick = { licensedNotice = false }) { Text("OK") }
                        },
                        title = { Text("Licence active") },
                        text = { Text("Thank you. Your lifetime licence is active.") },
                    )
                }
            }
            is LicenceState.Trial -> {
                // Trial use is allowed; the trial card and the reminder offer the purchase.
                CompositionLocalProvider(LocalTrialOffer provides TrialOffer(current.endsAt, current.buy, keeper.now(), buying, buyMessage, buy)) {
                    // The TrialOffer is rebuilt on each recomposition, so changes to buying and
                    // buyMessage reach the trial card, and keeper.now() is read afresh each time.
                    content()
                }
                DirectUpdateOffer()
                // The reminder gets the same buy lambda, so buying from it follows the same
                // checkout and payment sheet path.
                TrialReminder(current.endsAt, current.buy, keeper.now(), buy)
            }
            is LicenceState.TrialEnded -> {
                // Keyed on Unit, the stop runs each time this branch enters composition, not on
                // every recomposition.
                LaunchedEffect(Unit) { BackgroundMonitoringService.stop(context) }
                LicenceScreen(emailLine, "Your free trial has ended", current.message, loading = false, onRetry = { attempt++ }, keeper = keeper, offer = current.buy, onBuy = buy, buying = buying, buyError = buyMessage)
            }
            LicenceState.Checking -> {
                LaunchedEffect(Unit) { BackgroundMonitoringService.stop(context) }
                // No offer and a no-op retry; loading = true selects the spinner instead of any
                // buttons.
                LicenceScreen(emailLine, "Checking your licence…", message = null, loading = true, onRetry = {}, keeper = keeper)
            }
            is LicenceState.NotLicensed -> {
                // The purchase is offered beside the denial.
                LaunchedEffect(Unit) { BackgroundMonitoringService.stop(context) }
                // The app name is read from resources so the explanation names the app as
                // installed.
                val appName = context.getString(R.string.app_name)
                LicenceScreen(
                    emailLine,
                    "No licence for this account",
                    "${current.message}\n\nThis version of $appName opens with the Google account email or the mobile number you used to buy it on acmeapps.example.",
                    loading = false,
                    onRetry = { attempt++ },
                    keeper = keeper,
                    offer = current.buy,
                    onBuy = buy,
                    buying = buying,
                    buyError = buyMessage,
                )
            }
            // Without an offer the licence screen falls through to its Check again button and the
            // external purchase link.
            LicenceState.NeedsConnection -> {
                LaunchedEffect(Unit) { BackgroundMonitoringService.stop(context) }
                // No purchase offer without a connection.
                LicenceScreen(emailLine, "Connect to check your licence", "The app could not reach Acme Apps to confirm your licence. Connect to the internet and try again. After the first check, the app also works offline.", loading = false, onRetry = { attempt++ }, keeper = keeper)
            }
        }
        // The sheet sits after the when inside the same Box, so it overlays whichever branch is
        // showing.
        payUrlMessage?.let { payPage ->
            PaymentSheet(payPage) { completed ->
                payUrlMessage = null
                if (completed) justPaid = true
                else buyMessage = "The payment was not completed. You can try again any time."
                // A completed payment leads through this re-check to the justPaid effect, which
                // turns the next settled verdict into the licence notice or the not-confirmed
                // message; a cancelled payment re-checks with justPaid left false.
                attempt++ // check the licence again
            }
        }
    }
}

/**
 * Draws one of three lower sections: a spinner when loading, the price card with Buy and Check
 * again when both offer and onBuy are given, otherwise Check again with a link out to the web
 * purchase page. Sign out is always drawn last.
 */
@Composable
fun LicenceScreen(
    email: String,
    title: String,
    message: String?,
    loading: Boolean,
    onRetry: () -> Unit,
    keeper: LicenceKeeper,
    offer: BuyOffer? = null,
    onBuy: (() -> Unit)? = null,
    buying: Boolean = false,
    buyError: String? = null,
) = FiberOpsTheme(dark = true) { // the screen's fixed texts are drawn for the dark palette
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // signOutUser needs the CredentialManager; it is created once per context.
    val credentialManager = remember(context) { CredentialManager.create(context) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(midnightBlack)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 460.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
                .testTag("licence_gate"),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(text = networkManagerName(), color = Color(0xFF91C7FF), style = MaterialTheme.typography.labelMedium)
            Text(text = title, color = Color(0xFFF3F6FA), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Surface(shape = boxShapeMedium, color = midnightSurface, border = BorderStroke(1.dp, midnightBorder)) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(text = "Signed in as", color = Color(0xFF9AA7B8), style = MaterialTheme.typography.labelSmall)
                    // A blank account string is shown as a fixed phrase rather than an empty line.
                    Text(text = email.ifBlank { "an account without an email" }, color = Color(0xFFF3F6FA), style = MaterialTheme.typography.bodyLarge)
                    if (message != null) {
                        Text(text = message, color = Color(0xFFC9D3E0), style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp).align(Alignment.CenterHorizontally), color = electricBlue)
            } else if (offer != null && onBuy != null) {
                Surface(shape = boxShapeMedium, color = midnightSurface, border = BorderStroke(1.dp, electricBlue)) {
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(text = "Lifetime licence", color = Color(0xFF91C7FF), style = MaterialTheme.typography.labelMedium)
                        Text(text = offer.label(), color = Color(0xFFF3F6FA), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                        Text(text = "One payment · never expires · all features · free updates", color = Color(0xFFC9D3E0), style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Same rule as on the trial card: the unavailable reason shows only when it is
                // non-blank.
                if (!offer.available && offer.unavailableMessage.isNotBlank()) {
                    Text(text = offer.unavailableMessage, color = Color(0xFFFFB37A), style = MaterialTheme.typography.bodySmall)
                }
                buyError?.let {
                    Text(text = it, color = Color(0xFFFFB37A), style = MaterialTheme.typography.bodySmall)
                }
                // Disabled while buying, matching the guard in LicenceGate's buy lambda.
                Button(
                    onClick = onBuy,
                    modifier = Modifier.fillMaxWidth().height(52.dp).testTag("licence_buy_button"),
                    enabled = offer.available && !buying,
                    shape = boxShapeMedium,
                    colors = ButtonDefaults.buttonColors(containerColor = electricBlue, contentColor = Color.White),
                ) {
                    Text(
                        text = if (buying) "Opening the payment page…" else "Buy now — ${offer.label()}",
                        fontWeight = FontWeight.Bold,
                    )
                }
                OutlinedButton(onClick = onRetry, modifier = Modifier.fillMaxWidth().height(48.dp), shape = boxShapeMedium) {
                    Text("Check again")
                }
            } else {
                Button(
                    onClick = onRetry,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = boxShapeMedium,
                    colors = ButtonDefaults.buttonColors(containerColor = electricBlue, contentColor = Color.White),
                ) {
                    Text("Check again")
                }
                if ("https://acmeapps.example/app/buy".isNotBlank()) {
                    OutlinedButton(
                        onClick = { openLink(context, "https://acmeapps.example/app/buy") },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = boxShapeMedium,
                    ) {
                        Text("Buy at acmeapps.example")
                    }
                }
            }
            TextButton(
                onClick = {
                    keeper.forget()
                    signOutUser(credentialManager, scope)
                },
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                Text("Sign out")
            }
        }
    }
}

/** Whole days from `nowSeconds` until the trial ends, at least 1 while any time remains. */
fun trialDaysLeft(endsAt: Long, nowSeconds: Long): Int {
    val secondsLeft = endsAt - nowSeconds
    // An end at or before now yields 0.
    if (secondsLeft <= 0) return 0
    // Examples: 3_600 s left gives (3_600 + 82_799) / 86_400 = 0, raised to 1; 90_000 s gives
    // 172_799 / 86_400 = 1; 259_200 s gives 341_999 / 86_400 = 3.
    return maxOf(1L, (secondsLeft + 82_799L) / 86_400L).toInt()
}

/**
 * Offers a direct update; once dismissed, that version stays hidden for the rest of the day.
 * The user downloads the APK and installs it.
 */
@Composable
private fun DirectUpdateOffer() {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("direct_update", Context.MODE_PRIVATE) }
    var update by remember { mutableStateOf<DirectUpdate?>(null) }
    LaunchedEffect(Unit) {
        // The long version code is cut to Int to compare with DirectUpdate.versionCode and the
        // stored dismissed_version.
        val installed = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()
        // A null answer means no prompt; the check runs once each time this composable enters
        // composition.
        val incoming = checkDirectUpdate(installed) ?: return@LaunchedEffect
        // Day index from epoch milliseconds, the same unit as TrialReminder's nowSeconds / 86_400
        // but read from the system clock.
        val today = System.currentTimeMillis() / 86_400_000L
        val dismissedVersion = prefs.getInt("dismissed_version", 0)
        val dismissedDay = prefs.getLong("dismissed_day", -1L)
        // The prompt is suppressed only when both version and day match. Example: version 40
        // dismissed on day 19_000 stays hidden that day but shows again on day 19_001, and version
        // 41 shows at once.
        if (dismissedVersion == incoming.versionCode && dismissedDay == today) return@LaunchedEffect
        update = incoming
    }
    // Nothing is drawn until the check has set update.
    val current = update ?: return

    // Download also calls later, so opening the link counts as that day's dismissal.
    fun later() {
        prefs.edit().putInt("dismissed_version", current.versionCode)
            .putLong("dismissed_day", System.currentTimeMillis() / 86_400_000L).apply()
        update = null
    }

    AlertDialog(
        onDismissRequest = ::later,
        title = { Text("Update available") },
        text = {
            Text(
                "Version ${current.versionName} is ready on acmeapps.example." +
                    (if (current.notes.isNotBlank()) "\n\n${current.notes}" else "") +
                    "\n\nDownload it, then open the file to install it over this version. Your data stays on the phone.",
            )
        },
        confirmButton = {
            TextButton(onClick = {
                openLink(context, current.apkUrl)
                later()
            }) { Text("Download") }
        },
        dismissButton = {
            TextButton(onClick = ::later) { Text("Later") }
        },
    )
}

/** Opens a link; if no web browser is installed, tells the user instead of crashing. */
private fun openLink(context: Context, url: String) {
    try {
        // FLAG_ACTIVITY_NEW_TASK lets the call start an activity even when context is not an
        // Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "No browser found to open $url", Toast.LENGTH_LONG).show()
    }
}

/** The licence line shown on the account screen. */
@Composable
fun AccountLicenceStatus() {
    val context = LocalContext.current
    val user = Firebase.auth.currentUser ?: return
    // Only the stored verdict is read and no refresh runs here; being remembered per uid, it
    // reflects storage as of when this line entered composition.
    val keeper = remember(user.uid) { LicenceKeeper(context) }
    // On any failure reading the stored licence the account screen shows the
    // "checking" line instead of crashing.
    val state = remember(user.uid) {
        runCatching { keeper.stored(LicenceKeeper.accountOf(user)) }.getOrDefault(LicenceState.Checking)
    }
    // TrialEnded, NotLicensed, NeedsConnection and Checking, including a failed read, all fall to
    // the checking text.
    val text = when (state) {
        LicenceState.Licensed -> "Lifetime licence · Active"
        is LicenceState.Trial -> {
            // keeper.now() is the same clock the gate passes to the trial card and reminder, so
            // the day counts agree.
            val daysLeft = trialDaysLeft(state.endsAt, keeper.now())
            val price = state.buy?.let { " · buy for ${it.label()}" } ?: ""
            "Free trial · " + (if (daysLeft <= 1) "ends today" else "$daysLeft days left") + price
        }
        else -> "Licence · checking with Acme Apps"
    }
    // Only Licensed and Trial take the primary colour; every other state is muted.
    val color = if (state == LicenceState.Licensed || state is LicenceState.Trial) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Text(text = text, modifier = Modifier.testTag("account_licence_status"), color = color, style = MaterialTheme.typography.bodySmall)
}
