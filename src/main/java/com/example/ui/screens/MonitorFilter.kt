/*
 * Filter choices for the monitor list, each with its display label.
 */
package com.example.ui.screens

internal enum class MonitorFilter(val label: String) {
    ALL("All devices"), ROUTERS("Routers"), OLTS("OLTs"), SWITCHES("Switches"), ONTS("ONTs"), SUBSCRIBERS("Subscribers"),
}
