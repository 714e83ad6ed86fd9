/*
 * Carries a validity flag plus optional error and warning texts for a connection check.
 */
package com.example.model

data class ConnectionValidationResult(
    val isValid: Boolean,
    val errorMessage: String? = null,
    val warningMessage: String? = null
)
