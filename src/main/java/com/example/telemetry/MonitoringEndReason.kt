/*
 * Lists the ways background monitoring can end, each with the status text that tells the user how
 * to start it again.
 */
package com.example.telemetry

/**
 * Why background monitoring ended.
 *
 * @param message The status text for this reason.
 */
enum class MonitoringEndReason(val message: String) {
    /**
     * Only this reason asks for a new session instead of a restart.
     */
    TIME_LIMIT(
        "Android ended background monitoring after its daily time limit. " +
            "Open the app to start a new session."
    ),
    APP_CLOSED(
        "Background monitoring stopped because the app was closed. " +
            "Open the app to start it again."
    ),
    SYSTEM(
        "Android stopped background monitoring. Open the app to start it again."
    ),
    START_BLOCKED(
        "Android did not allow background monitoring to start. " +
            "Open the app and try again."
    ),
}
