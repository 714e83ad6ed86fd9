/*
 * Plain record of a PPPoE account's username, profile, caller ID and last logout.
 */
package com.example.model

data class PppoeAccount(
    val username: String,
    val profile: String?,
    val callerId: String?,
    val lastLogout: String?
)
