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
 * Automatic runs reuse backUp with every argument passed through unchanged; only force differs,
 * fixed to false here.
 */
private suspend fun autoBackup(drive: DriveBackupClient, preferences: DriveBackupPreferences, key: BackupAccountKey?, viewModel: FiberOpsViewModel, client: AuthorizationClient, consent: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>, resolution: MutableState<CompletableDeferred<AuthorizationResult?>?>, savedRevision: MutableState<Long>, lastBackup: MutableState<Long>, status: MutableState<String>) =
    backUp(drive, preferences, key, viewModel, client, consent, resolution, savedRevision, lastBackup, status, force = false)
