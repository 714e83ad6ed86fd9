package com.example.ui.screens

import com.example.model.ReadingSource

/** Display summary of one equipment reading. */
internal data class EquipmentSummary(
    val reachable: Boolean,
    val observedAtMs: Long,
    val source: ReadingSource,
    /** Formatted metric strings. */
    val metrics: List<String>
)
