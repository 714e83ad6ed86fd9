/*
 * Enumerates where a reading came from, each with a display label.
 */
package com.example.model

enum class ReadingSource(val label: String) {
    LIVE_LAN("Live LAN"),
    LAB_SIMULATOR("Lab Simulator"),
    LOCAL_CACHE("Device Cache"),
    SHARED_SNAPSHOT("Shared Snapshot")
}
