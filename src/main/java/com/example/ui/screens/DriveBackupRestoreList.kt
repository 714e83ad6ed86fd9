package com.example.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import com.example.backup.DriveBackup
import com.example.backup.DriveBackupClient
import com.example.backup.DriveBackupPreferences
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationResult
import kotlinx.coroutines.CompletableDeferred

/**
 * Connects and lists the signed-in account's existing backups, then marks the restore as in progress.
 */
private suspend fun restoreList(
    drive: DriveBackupClient,
    preferences: DriveBackupPreferences,
    client: AuthorizationClient,
    consent: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    resolution: MutableState<CompletableDeferred<AuthorizationResult>?>,
    backups: MutableState<List<DriveBackup>>,
    restoring: MutableState<Boolean>,
) {
    // If connecting or listing throws, neither state below is touched, so restoring is never set
    // without a fresh list.
    val token = connectedToken(drive, preferences, client, consent, resolution, true)
    // Replaces any previously shown list outright.
    backups.value = drive.list(token)
    // Set only after the list is stored.
    restoring.value = true
}
