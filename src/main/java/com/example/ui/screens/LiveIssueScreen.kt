/*
 * Shows one live monitoring issue in detail, and a settings card that controls fault notifications
 * and background monitoring. LiveIssueScreen shows a fallback message when no issue is given, and
 * otherwise shows the issue's kind, subject, status and timestamps. FaultNotificationSettings
 * observes the running and interrupted flows of BackgroundMonitoringService and asks for the
 * notification permission where the platform requires it. It starts or stops the service from its
 * buttons, and calls store.ensureChannel before any prompt or start. A start requested while the
 * permission is missing is held in startPending and carried out only by the permission result
 * callback.
 */
package com.example.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.telemetry.BackgroundMonitoringService
import com.example.telemetry.LiveIssue
import com.example.telemetry.LiveIssueStore
import java.text.DateFormat
import java.util.Date

@Composable
fun LiveIssueScreen(
    issue: LiveIssue?,
    onBack: () -> Unit
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .testTag("live_issue_detail"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        TextButton(onClick = onBack) { Text("Back to monitoring") }
        // A null issue still leaves the back button usable, so the user can always leave this
        // screen.
        if (issue == null) {
            Text(
                "This issue is no longer available.",
                style = MaterialTheme.typography.titleLarge
            )
        } else {
            // A new formatter is created on each recomposition, using a medium date style, a short
            // time style and the device's default locale.
            val dateFormat = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM,
                DateFormat.SHORT
            )
            Text(issue.kind.title, style = MaterialTheme.typography.headlineSmall)
            Text(issue.subject, style = MaterialTheme.typography.titleMedium)
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The status depends only on resolvedAtMs. A null value shows Active in the
                    // error color, and any timestamp, even 0, shows Resolved in the primary color.
                    Text(
                        if (issue.resolvedAtMs == null) "Active" else "Resolved",
                        color = if (issue.resolvedAtMs == null) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.primary
                        }
                    )
                    Text(issue.detail, style = MaterialTheme.typography.bodyLarge)
                    // openedAtMs is read as epoch milliseconds, so a value of 0 would show the
                    // epoch start adjusted to the device time zone.
                    Text(
                        "Detected ${dateFormat.format(Date(issue.openedAtMs))}",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The resolved line appears only for resolved issues, so an active issue shows
                    // just the detected time.
                    issue.resolvedAtMs?.let {
                        Text(
                            "Resolved ${dateFormat.format(Date(it))}",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}

// ---- Network fault notifications --------------------------------------------

@Composable
fun FaultNotificationSettings(store: LiveIssueStore, autoStart: Boolean) {
    val context = LocalContext.current
    // Both flows are collected with lifecycle awareness, so the card recomposes whenever the
    // service changes state while the screen is visible.
    val running by BackgroundMonitoringService.running.collectAsStateWithLifecycle()
    val interrupted by BackgroundMonitoringService.interrupted.collectAsStateWithLifecycle()
    // The denied flag survives recomposition and is cleared only by a later prompt that returns
    // granted.
    var permissionDenied by remember { mutableStateOf(false) }
    // The pending flag tells the shared permission callback whether the prompt came from the start
    // button or from the manage button.
    var startPending by remember { mutableStateOf(false) }
    // After the permission prompt, start monitoring only if a start was requested before it.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        permissionDenied = !granted
        // A grant always refreshes the store's notifications, but starts the service only for a
        // prompt from the start button while autoStart is true. A grant after tapping Manage never
        // starts monitoring.
        if (granted) {
            store.refreshNotifications()
            if (startPending && autoStart) BackgroundMonitoringService.start(context)
        }
        // The flag is cleared whatever the outcome, so a later prompt from the manage button can't
        // start the service by mistake.
        startPending = false
    }

    // Notification permission is only requested at runtime on Android 13 and later.
    fun needsPermission(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED

    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text("Network fault notifications", style = MaterialTheme.typography.titleSmall)
            Text(
                "Get an alert when the app detects an issue during live monitoring.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The manage button prompts when the permission is missing, and otherwise opens this
            // app's system notification settings, where alerts can be switched off again.
            TextButton(onClick = {
                store.ensureChannel()
                if (needsPermission()) {
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    context.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                            Settings.EXTRA_APP_PACKAGE,
                            context.packageName
                        )
                    )
                }
            }) { Text("Manage fault notifications") }

            Text(
                if (running) {
                    "Background monitoring is active."
                } else {
                    "Start a session to keep checking devices while the app is minimized. Android " +
                        "may end the session."
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The warning needs both conditions. If the user later grants access in Settings,
            // needsPermission turns false and hides the warning, even though permissionDenied
            // stays true.
            if (permissionDenied && needsPermission()) {
                Text(
                    "Notifications are turned off, so fault alerts can't reach you and background monitoring was not started. " +
                        "Tap Manage fault notifications to allow them in Android Settings.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
            }
            // The interruption notice is hidden while the service runs again, so restarting it
            // clears the message without any reset here.
            if (interrupted && !running) {
                Text(
                    "Background monitoring ended without you stopping it (app closed, " +
                        "Android's daily time limit, or a system stop). Start it again to keep checking devices.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
            }
            // The button stays enabled while running, so stopping is always possible. With
            // autoStart false and nothing running, it is disabled.
            TextButton(onClick = {
                if (running) {
                    BackgroundMonitoringService.stop(context)
                } else {
                    store.ensureChannel()
                    if (needsPermission()) {
                        // The flag is set before launching, so the callback sees it when the
                        // result arrives.
                        startPending = true
                        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // If the permission is already granted, or the device is below Android 13,
                        // the service starts at once without a prompt.
                        BackgroundMonitoringService.start(context)
                    }
                }
            }, enabled = running || autoStart) {
                Text(if (running) "Stop background monitoring" else "Start background monitoring")
            }
        }
    }
}
