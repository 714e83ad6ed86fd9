package com.example.auth

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.auth
import kotlinx.coroutines.CoroutineScope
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
 * Clears the saved credential state (so the next Google sign-in asks for an account again), then
 * signs out of Firebase and runs [onDone]. Those two run together, before the signed-out root can
 * recompose and cancel [scope]; a failed clear does not stop the sign-out.
 */
fun signOutUser(credentialManager: CredentialManager, scope: CoroutineScope, onDone: () -> Unit = {}) {
    scope.launch {
        runCatching { credentialManager.clearCredentialState(ClearCredentialStateRequest()) }
        Firebase.auth.signOut()
        onDone()
    }
}
