/*
 * Pairs an account with an issue id and its opening time.
 */
package com.example.telemetry

data class LiveIssueLink(val account: String, val id: String, val openedAtMs: Long)
