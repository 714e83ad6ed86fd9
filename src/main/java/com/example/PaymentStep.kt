/*
 * Outcomes of a payment flow step; Back records whether the step completed.
 */
package com.example

sealed interface PaymentStep {
    data object OpenApp : PaymentStep
    data class Back(val completed: Boolean) : PaymentStep
    data object Stay : PaymentStep
}
