/*
 * Three sync statuses, each carrying its display label.
 */
package com.example.model

enum class SyncState(val label: String) {
    SYNCED("Synced"),
    SAVED_LOCALLY("Saved locally"),
    NEEDS_ATTENTION("Needs attention")
}
