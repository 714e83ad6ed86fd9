package com.example.backup

/** One backup file in Drive, as [DriveBackupClient.list] returns it, newest first. */
data class DriveBackup(val id: String, val name: String, val createdIso: String) {
    /**
     * True for a file not named the way [DriveBackupClient.upload] names account-key backups, i.e. an
     * older passphrase backup that needs the recovery passphrase to open.
     */
    val isLegacyBackup: Boolean
        get() = !name.endsWith(".bsnmbackup")
}
