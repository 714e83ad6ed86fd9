package com.example.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import com.example.backup.BackupAccountKey
import com.example.backup.DriveBackupClient
import com.example.backup.DriveBackupPreferences
import com.example.viewmodel.FiberOpsViewModel
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationResult
import kotlinx.coroutines.CompletableDeferred

/**
 * Runs the same backUp flow as any other caller, with every state holder passed through unchanged
 * and automatic set to true.
 */
private suspend fun autoBackup(
    drive: DriveBackupClient,
    preferences: DriveBackupPreferences,
    accountKey: BackupAccountKey,
    viewModel: FiberOpsViewModel,
    client: AuthorizationClient,
    consent: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    resolution: MutableState<CompletableDeferred<AuthorizationResult>?>,
    savedRevision: MutableState<Long>,
    lastBackup: MutableState<Long>,
    status: MutableState<String?>,
) {
    // If backUp throws, the exception reaches this function's caller, because nothing here catches
    // it.
    backUp(
        drive = drive,
        preferences = preferences,
        accountKey = accountKey,
        viewModel = viewModel,
        client = client,
        consent = consent,
        resolution = resolution,
        savedRevision = savedRevision,
        lastBackup = lastBackup,
        status = status,
        automatic = true,
    )
}
