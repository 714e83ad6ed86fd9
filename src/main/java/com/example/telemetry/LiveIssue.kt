package com.example.telemetry

/**
 * An issue raised against one or more assets; [resolvedAtMs] stays null until it is resolved.
 */
data class LiveIssue(
    val id: String,
    val kind: LiveIssueKind,
    /** Primary affected device's id, or null when the issue has no single asset. */
    val assetId: String?,
    /** Short, operator-facing label. */
    val subject: String,
    val detail: String,
    val openedAtMs: Long,
    /** Every asset this issue covers. */
    val affectedIds: Set<String>,
    val resolvedAtMs: Long? = null,
)
