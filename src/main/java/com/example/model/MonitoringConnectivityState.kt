/*
 * Enumerates the four states monitoring connectivity can take.
 */
package com.example.model

enum class MonitoringConnectivityState {
    ACTIVE_LAN,
    SIMULATOR_ACTIVE,
    CONNECTIVITY_UNAVAILABLE,
    PAUSED_BACKGROUND
}
