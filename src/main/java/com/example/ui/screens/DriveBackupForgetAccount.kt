package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.backup.DriveBackupPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun forgetAccount(
    preferences: DriveBackupPreferences,
    accountEmail: MutableState<String?>,
    lastBackup: MutableState<Long>,
    savedRevision: MutableState<Long>,
) {
    // The stored account is cleared off the main thread first. If that throws, the in-memory state
    // stays as it was.
    withContext(Dispatchers.IO) { preferences.forget() }
    accountEmail.value = null
    lastBackup.value = 0L
    savedRevision.value = 0L
}
