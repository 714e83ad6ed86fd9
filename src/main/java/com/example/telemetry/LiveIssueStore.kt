/*
 * Keeps each account's live network issues, saves them as JSON in shared preferences under the
 * account name, and mirrors the open ones into Android notifications. record passes every sweep
 * through LiveIssueDetector, keeps the open issues plus up to 30 recent resolved ones, saves only
 * when the list changed, and then calls refreshNotifications. refreshNotifications first cancels
 * notifications that are no longer wanted, then posts unseen issues and a group summary. It
 * remembers posted tags in memory and in preferences, so a new instance does not post them again.
 * Every tag starts with the account, so one notification id serves all accounts without clashes,
 * and linkFrom turns a tapped issue's URI back into a LiveIssueLink.
 */
package com.example.telemetry

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.MainActivity
import com.example.R
import com.example.model.NetworkAsset
import com.example.model.SuspectedFaultArea
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class LiveIssueStore(context: Context, private val account: String) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("live_issues", Context.MODE_PRIVATE)
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val detector = LiveIssueDetector()
    /**
     * Tags of issue notifications already posted; refreshNotifications merges in the stored set
     * and trims it to the issues currently shown.
     */
    private val notified = mutableSetOf<String>()
    /**
     * Issue count last shown in the summary; only kept in memory, so a new instance starts at 0.
     */
    private var summaryCount = 0
    /**
     * load() runs during construction and reads prefs, so prefs must stay declared above this line
     * or it is not yet set.
     */
    private val state = MutableStateFlow(load())
    val issues: StateFlow<List<LiveIssue>> = state.asStateFlow()

    fun record(
        assets: List<NetworkAsset>,
        sweep: TelemetrySweepResult,
        branches: List<SuspectedFaultArea>,
        startedAtMs: Long,
        nowMs: Long,
    ) {
        // distinctBy keeps the first entry per id, and open issues come first in the list, so an
        // open issue wins over resolved history entries with the same id.
        val current = state.value.distinctBy { it.id }
        val updated = detector.update(current, assets, sweep, branches, startedAtMs, nowMs)
        val active = updated.filter { it.resolvedAtMs == null }
        // Resolved issues from this pass come before the old ones, so the newer copy of each id
        // and open-time pair survives. Example: 25 stored plus 8 newly resolved gives 33, trimmed
        // to the 30 most recently opened.
        val recent = (updated + state.value)
            .filter { it.resolvedAtMs != null }
            .distinctBy { it.id to it.openedAtMs }
            .sortedByDescending { it.openedAtMs }
            .take(30)
        val next = active + recent
        // Preferences are written only when the list differs, so a quiet sweep causes no disk
        // write.
        if (next != state.value) {
            state.value = next
            val payload = JSONArray()
            next.forEach { issue ->
                payload.put(
                    JSONObject()
                        .put("id", issue.id)
                        .put("kind", issue.kind.name)
                        .put("asset", issue.assetId)
                        .put("subject", issue.subject)
                        .put("detail", issue.detail)
                        .put("opened", issue.openedAtMs)
                        .put("resolved", issue.resolvedAtMs)
                        .put("affected", JSONArray(issue.affectedIds.toList()))
                )
            }
            // apply() writes in the background; the key is the account, so each account keeps its
            // own list.
            prefs.edit().putString(account, payload.toString()).apply()
        }
        // Runs on every sweep, even when nothing changed, so notifications track permission and
        // channel changes.
        refreshNotifications()
    }

    fun ensureChannel() {
        // Channels exist only from API 26; creating one again keeps the settings the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Network faults",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Device outages, ONU power loss, and suspected optical faults"
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
            manager.createNotificationChannel(channel)
        }
    }

    fun notificationsEnabled(): Boolean {
        // Before API 33 posting needs no runtime permission.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted || !manager.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = manager.getNotificationChannel(CHANNEL_ID)
            // The user can block this channel alone; a missing channel counts as enabled.
            if (channel?.importance == NotificationManager.IMPORTANCE_NONE) return false
        }
        return true
    }

    fun refreshNotifications() {
        val activeIssues = state.value.filter { it.resolvedAtMs == null }
        val networkUnreachable = activeIssues.any { it.kind == LiveIssueKind.NETWORK_UNREACHABLE }
        // Device outages are hidden while the network itself is unreachable.
        val visibleIssues = activeIssues
            .filterNot { networkUnreachable && it.kind == LiveIssueKind.DEVICE_UNREACHABLE }
            .sortedWith(
                compareBy<LiveIssue> { issue -> issue.kind.severityRank() }
                    .thenByDescending { it.openedAtMs }
            )
        val cappedIssues = visibleIssues.take(MAX_INDIVIDUAL)
        val currentTags = cappedIssues.mapTo(mutableSetOf(), ::tag)
        val summaryTag = "$account/$SUMMARY"
        // The summary depends on all visible issues, counted before the cap.
        val desiredTags = if (visibleIssues.size >= 2) currentTags + summaryTag else currentTags
        // Cancelling runs before the permission check, so stale notifications are cleared even
        // when posting is off.
        manager.activeNotifications
            .filter { it.id == NOTIFICATION_ID && it.tag?.startsWith("$account/") == true }
            .filter { it.tag !in desiredTags }
            .forEach { manager.cancel(it.tag, NOTIFICATION_ID) }
        if (!notificationsEnabled()) return
        ensureChannel()
        val storedTags = prefs.getStringSet("$account:posted", emptySet()).orEmpty()
        // Stored tags stop a new process from posting the same issues again.
        notified += storedTags
        // Drops tags of issues that were resolved, hidden or capped, so they alert again if they
        // return.
        notified.retainAll(currentTags)
        var makeSound = false
        var postedNew = false
        cappedIssues.forEach { issue ->
            val issueTag = tag(issue)
            // Example: new DEVICE_UNREACHABLE, POWER_LOSS and ONU_OFFLINE issues post in that
            // order; only the device issue sounds, and ONU issues never do.
            if (issueTag !in notified) {
                // Only the first newly posted non-ONU issue may alert audibly.
                val silentByPolicy = issue.kind == LiveIssueKind.ONU_OFFLINE ||
                    makeSound
                // A failed post leaves the tag out, so the issue is tried again on the next
                // refresh.
                if (post(issue, silentByPolicy)) {
                    notified += issueTag
                    postedNew = true
                    if (!silentByPolicy) makeSound = true
                }
            }
        }
        if (storedTags != notified) {
            prefs.edit().putStringSet("$account:posted", notified.toSet()).apply()
        }
        if (visibleIssues.size >= 2) {
            val summaryExists = manager.activeNotifications.any {
                it.id == NOTIFICATION_ID && it.tag == summaryTag
            }
            // Reposted when a new child appeared, or when an existing summary shows a stale count.
            // Example: the summary shows 3, this instance has summaryCount 0, and 3 issues are
            // visible, so it is posted again.
            if (postedNew || (summaryExists && summaryCount != visibleIssues.size)) {
                postSummary(visibleIssues.size)
                summaryCount = visibleIssues.size
            }
        } else {
            // The summary's tag was left out of the wanted tags above, so it is already cancelled.
            summaryCount = 0
        }
    }

    private fun LiveIssueKind.severityRank(): Int = when (this) {
        LiveIssueKind.NETWORK_UNREACHABLE -> 0
        LiveIssueKind.FIBER_BRANCH -> 1
        LiveIssueKind.DEVICE_UNREACHABLE -> 2
        LiveIssueKind.POWER_LOSS -> 3
        LiveIssueKind.OPTICAL_LOSS -> 4
        LiveIssueKind.ONU_OFFLINE -> 5
    }

    private fun postSummary(count: Int) {
        val open = Intent(app, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        // Request code 2 and the intent without data keep this PendingIntent apart from the issue
        // intents.
        val pending = PendingIntent.getActivity(
            app,
            2,
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_network_fault_notification)
            .setContentTitle("$count active network issues")
            .setContentText("Open Monitor → Alerts to review them.")
            .setContentIntent(pending)
            .setGroup(groupKey())
            .setGroupSummary(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()
        try {
            manager.notify("$account/$SUMMARY", NOTIFICATION_ID, notification)
        } catch (_: SecurityException) {
        }
    }

    private fun groupKey() = "network_faults/$account"

    /**
     * Leaves the posted-tag set unchanged, so refreshNotifications does not post these issues
     * again while they stay open.
     */
    fun clearNotifications() {
        manager.activeNotifications
            .filter { it.id == NOTIFICATION_ID && it.tag?.startsWith("$account/") == true }
            .forEach { manager.cancel(it.tag, NOTIFICATION_ID) }
    }

    private fun post(issue: LiveIssue, silent: Boolean): Boolean {
        val data = Uri.Builder()
            .scheme("networkmanager")
            .authority("fault")
            .appendPath(issue.id)
            .appendQueryParameter("account", account)
            .appendQueryParameter("opened", issue.openedAtMs.toString())
            .build()
        val open = Intent(app, MainActivity::class.java)
            .setAction(OPEN_ISSUE)
            .setData(data)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pending = PendingIntent.getActivity(
            app,
            0,
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_network_fault_notification)
            .setContentTitle(issue.kind.title)
            .setContentText("Tap to review this network issue.")
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setSilent(silent)
            .setGroup(groupKey())
            .setAutoCancel(true)
            .build()
        return try {
            manager.notify(tag(issue), NOTIFICATION_ID, notification)
            true
        } catch (_: SecurityException) {
            false
        }
    }

    /**
     * The open time is part of the tag, so an issue reopened with the same id gets a new
     * notification.
     */
    private fun tag(issue: LiveIssue) =
        "$account/${issue.id}/${issue.openedAtMs}"

    private fun load(): List<LiveIssue> {
        val raw = prefs.getString(account, null) ?: return emptyList()
        // Unreadable JSON yields an empty list, and each bad entry is skipped on its own.
        val payload = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until payload.length()).mapNotNull { index ->
            runCatching {
                val item = payload.getJSONObject(index)
                val affectedItems = item.getJSONArray("affected")
                LiveIssue(
                    id = item.getString("id"),
                    kind = LiveIssueKind.valueOf(item.getString("kind")),
                    assetId = item.optString("asset").ifEmpty { null },
                    subject = item.getString("subject"),
                    detail = item.getString("detail"),
                    openedAtMs = item.getLong("opened"),
                    affectedIds = (0 until affectedItems.length())
                        .map { affectedItems.getString(it) }
                        .toSet(),
                    resolvedAtMs = item.optLong("resolved").takeIf { it > 0L },
                )
            }.getOrNull()
        }
    }

    companion object {
        const val CHANNEL_ID = "live_network_faults"
        const val OPEN_ISSUE = "com.example.networkmanager.OPEN_ISSUE"
        private const val NOTIFICATION_ID = 341
        private const val SUMMARY = "#summary"
        private const val MAX_INDIVIDUAL = 20

        fun linkFrom(intent: Intent?): LiveIssueLink? {
            // Accepts only the URI that post builds: one path segment of 1 to 300 characters, a
            // non-blank account and a positive open time. Anything else returns null.
            if (intent?.action != OPEN_ISSUE) return null
            val data = intent.data ?: return null
            if (
                !data.isHierarchical ||
                data.scheme != "networkmanager" ||
                data.authority != "fault"
            ) return null
            val segments = data.pathSegments
            val singleIssueId = segments.singleOrNull()
            if (
                singleIssueId == null ||
                singleIssueId.isEmpty() ||
                singleIssueId.length > 300
            ) return null
            val account = data.getQueryParameter("account")?.takeIf { it.isNotBlank() }
                ?: return null
            val opened = data.getQueryParameter("opened")
                ?.toLongOrNull()
                ?.takeIf { it > 0L }
                ?: return null
            return LiveIssueLink(account, singleIssueId, opened)
        }
    }
}
