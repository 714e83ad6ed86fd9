/*
 * Defines staff roles with display labels and the permission checks derived from each role.
 */
package com.example.model

enum class StaffRole(val label: String) {
    ADMIN("Administrator"),
    TECHNICIAN("Technician"),
    VIEWER("Viewer");

    companion object {
        /**
         * Matches names case-insensitively, and null or unmatched input such as "owner" falls back
         * to VIEWER, which passes no check.
         */
        fun fromRaw(raw: String?): StaffRole =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: VIEWER
    }

    fun canEditTopology(): Boolean = this == ADMIN || this == TECHNICIAN
    fun canManageStaff(): Boolean = this == ADMIN
    fun canUseLiveMonitoring(): Boolean = this == ADMIN || this == TECHNICIAN
}
