package com.example

/**
 * Passes the state holders rather than their values, so the handler sees the states as they are
 * when it runs.
 */
internal class PhoneSignInAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val phone: androidx.compose.runtime.MutableState<String>,
    private val message: androidx.compose.runtime.MutableState<String>,
    private val pin: androidx.compose.runtime.MutableState<String>,
    private val keeper: com.example.licence.LicenceKeeper,
    private val onDismiss: () -> Unit,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        // phone, message and pin are all String states, so a wrong order still compiles.
        phoneSignInDialogSignIn(
            scope, phone, message, pin, keeper, onDismiss, busy,
        )
    }
}
