package com.example

/**
 * Wraps the save handler as a () -> Unit holding the state holders themselves rather than their
 * values, so the handler sees the states as they are when it runs.
 */
internal class ChangePinSaveAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val current: androidx.compose.runtime.MutableState<String>,
    private val newPin: androidx.compose.runtime.MutableState<String>,
    private val message: androidx.compose.runtime.MutableState<String>,
    private val again: androidx.compose.runtime.MutableState<String>,
    private val keeper: com.example.licence.LicenceKeeper,
    private val user: com.google.firebase.auth.FirebaseUser,
    private val context: android.content.Context,
    private val onDismiss: () -> Unit,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        // current, newPin, message and again are all String states, so swapping any of them still
        // compiles.
        changePinDialogSave(
            scope, current, newPin, message, again, keeper, user, context, onDismiss, busy,
        )
    }
}
