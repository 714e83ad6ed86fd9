package com.example.backup

/** One backup file in Drive, as [DriveBackupClient.list] returns it, newest first. */
data class DriveBackup(val id: String, val name: String, val createdIso: String)
