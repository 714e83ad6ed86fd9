/*
 * Immutable holder of four account strings; only subtitle may be null.
 */
package com.example.ui.screens

internal data class AccountInfo(
    val title: String,
    val subtitle: String?,
    val method: String,
    val initial: String
)
