package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.backup.BackupEncryption
import com.example.data.local.PhoneNetwork
import com.example.viewmodel.FiberOpsViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun decryptAndPreview(password: String, encrypted: ByteArray, viewModel: FiberOpsViewModel, previewDelegate: MutableState<PhoneNetwork?>) {
    // A char array is used because it can be zeroed afterwards, which a String cannot.
    val chars = password.toCharArray()
    val backup: ByteArray
    try {
        // Decryption runs on the Default dispatcher, keeping this CPU work off the caller's
        // thread.
        backup = withContext(Dispatchers.Default) {
            BackupEncryption.decrypt(encrypted, chars)
        }
    } finally {
        // Wipe the password copy from memory once decryption is done.
        chars.fill('\u0000')
    }
    showPreview(viewModel, previewDelegate, backup)
}
