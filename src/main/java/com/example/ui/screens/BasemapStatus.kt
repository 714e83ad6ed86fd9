/*
 * A basemap load state is one of three values: loading, ready or failed.
 */
package com.example.ui.screens

enum class BasemapStatus {
    LOADING,
    READY,
    FAILED
}
