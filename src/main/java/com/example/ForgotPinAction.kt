package com.example

/**
 * Passes the state holders, not their values. phone and message are both String states, so
 * swapping them compiles.
 */
internal class ForgotPinAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val phone: androidx.compose.runtime.MutableState<String>,
    private val message: androidx.compose.runtime.MutableState<String>,
    private val keeper: com.example.licence.LicenceKeeper,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        phoneSignInDialogForgotPin(scope, phone, message, keeper, busy)
    }
}
