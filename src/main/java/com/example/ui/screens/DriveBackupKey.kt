package com.example.ui.screens

import com.example.backup.BackupAccountKey

/**
 * The account's data key, fetched before the synchronous decrypt call below.
 */
private suspend fun key(accountKey: BackupAccountKey): ByteArray = accountKey.key()
