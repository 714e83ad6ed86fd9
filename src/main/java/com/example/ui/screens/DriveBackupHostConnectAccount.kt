package com.example.ui.screens

import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState

import com.example.backup.DriveBackupClient
import com.example.backup.DriveBackupPreferences
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationResult

import kotlinx.coroutines.CompletableDeferred

private suspend fun connectAccount(drive: DriveBackupClient, preferences: DriveBackupPreferences, chooseAccount: ManagedActivityResultLauncher<Intent, ActivityResult>, accountSelection: MutableState<CompletableDeferred<String>?>, client: AuthorizationClient, consent: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>, resolution: MutableState<CompletableDeferred<AuthorizationResult?>?>, accountEmail: MutableState<String?>, savedRevision: MutableState<Long>, lastBackup: MutableState<Long>) {
    val email = selectGoogleAccount(chooseAccount, accountSelection)
    // Interactive mode lets the consent screen appear during an explicit connect.
    val token = authorize(preferences, client, consent, resolution, interactive = true, email)
    val account = drive.account(token)
    // The authorized Drive account must match the chosen email; otherwise this throws before
    // anything is stored.
    check(account.email.equals(email, ignoreCase = true)) { "Drive returned a different account." }
    preferences.connect(account.id, account.email)
    accountEmail.value = account.email
    // These are read back after connect so the UI shows whatever the preferences now hold.
    savedRevision.value = preferences.lastRevision
    lastBackup.value = preferences.lastBackup
}
