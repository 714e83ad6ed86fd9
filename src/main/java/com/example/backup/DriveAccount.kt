package com.example.backup

/** The Google Drive account a token belongs to: Drive's permission id and its email address. */
data class DriveAccount(val id: String, val email: String)
