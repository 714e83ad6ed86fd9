package com.example.auth

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch

/** The signed-in user, or null while signed out; a new value on every sign-in and sign-out. */
fun authStateFlow(auth: FirebaseAuth): Flow<FirebaseUser?> = callbackFlow {
    val listener = FirebaseAuth.AuthStateListener { trySend(it.currentUser) }
    auth.addAuthStateListener(listener)
    awaitClose { auth.removeAuthStateListener(listener) }
}

/**
 * Signs out of Firebase and runs [onDone] at once, then clears the saved credential state so the
 * next Google sign-in asks for an account again. The clearing is not tied to [scope]'s job: the
 * signed-out root leaves composition and cancels that scope right after, and a credential service
 * that is slow or absent must not hold up the sign-out.
 */
fun signOutUser(credentialManager: CredentialManager, scope: CoroutineScope, onDone: () -> Unit = {}) {
    Firebase.auth.signOut()
    onDone()
    scope.launch(NonCancellable) {
        runCatching { credentialManager.clearCredentialState(ClearCredentialStateRequest()) }
    }
}
