/*
 * Turns a reading timestamp into a short relative-age label.
 */
package com.example.model

fun formatAgeShort(observedAtMs: Long, nowMs: Long = System.currentTimeMillis()): String {
    // Non-positive timestamps mean no reading.
    if (observedAtMs <= 0L) return "No reading"
    // Future timestamps clamp to zero; e.g. 3,725 s gives "1h 2m ago".
    val ageSeconds = ((nowMs - observedAtMs).coerceAtLeast(0L)) / 1000L
    return when {
        ageSeconds < 5L -> "Just now"
        ageSeconds < 60L -> "${ageSeconds}s ago"
        ageSeconds < 3_600L -> "${ageSeconds / 60}m ${ageSeconds % 60}s ago"
        ageSeconds < 86_400L -> "${ageSeconds / 3_600}h ${(ageSeconds % 3_600) / 60}m ago"
        else -> "${ageSeconds / 86_400}d ago"
    }
}
