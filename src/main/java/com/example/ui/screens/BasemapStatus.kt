package com.example.ui.screens

/**
 * Basemap load state; FAILED is kept apart from still LOADING.
 */
internal enum class BasemapStatus {
    LOADING,
    READY,
    FAILED
}
