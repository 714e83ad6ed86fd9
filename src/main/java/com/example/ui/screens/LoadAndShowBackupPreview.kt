package com.example.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState

import com.example.backup.BackupAccountKey
import com.example.backup.BackupEncryption
import com.example.backup.DriveBackup
import com.example.backup.DriveBackupClient
import com.example.backup.DriveBackupPreferences
import com.example.data.local.PhoneNetwork
import com.example.viewmodel.FiberOpsViewModel
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationResult

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads a backup, decrypts its payload and shows its preview.
 * Files that are not keyed go to the legacy state instead.
 */
private suspend fun loadAndShowBackupPreview(
    drive: DriveBackupClient,
    backup: DriveBackup,
    preferences: DriveBackupPreferences,
    client: AuthorizationClient,
    launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    resolution: MutableState<CompletableDeferred<AuthorizationResult>?>,
    accountKey: BackupAccountKey,
    viewModel: FiberOpsViewModel,
    previewState: MutableState<PhoneNetwork?>,
    legacyState: MutableState<ByteArray?>
) {
    // The download runs only after a token is returned. silent = true is passed to the token
    // request.
    val bytes = drive.connectedToken(preferences, client, launcher, resolution, silent = true).let { token ->
        drive.download(token, backup.id)
    }
    // Files without the keyed marker skip key derivation and go to the legacy state unchanged, and
    // the preview state is left untouched.
    if (!BackupEncryption.isKeyed(bytes)) {
        legacyState.value = bytes
        return
    }
    // Key derivation runs on IO and decryption on Default, so neither runs on the caller's thread.
    val key = withContext(Dispatchers.IO) { accountKey.deriveKey() }
    // The key is wiped as soon as decryption is done, before the preview is shown.
    val plain = try {
        withContext(Dispatchers.Default) {
            BackupEncryption.decryptPlain(bytes, key)
        }
    } finally {
        // Runs even when decryption throws, so a failed attempt also leaves the key zeroed.
        key.fill(0)
    }
    showPreview(viewModel, previewState, plain)
}
