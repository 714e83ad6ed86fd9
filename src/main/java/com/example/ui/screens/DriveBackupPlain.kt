package com.example.ui.screens

import com.example.backup.BackupEncryption

/** Decrypt an envelope with an already-fetched account [key] (the call is then synchronous). */
private fun plain(encrypted: ByteArray, key: ByteArray): ByteArray =
    BackupEncryption.decryptWithKey(encrypted, key)
