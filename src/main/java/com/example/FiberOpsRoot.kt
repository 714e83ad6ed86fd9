package com.example

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.auth.authStateFlow
import com.example.telemetry.LiveIssueLink
import com.example.ui.screens.AppearanceSwitch
import com.example.ui.screens.AuthScreen
import com.google.firebase.Firebase
import com.google.firebase.auth.auth

// Root screen: shows the sign-in screen while no user is signed in, otherwise the
// licence gate wrapping the signed-in shell.
@Composable
fun FiberOpsRoot(
    dark: Boolean,
    link: LiveIssueLink?,
    onIssueHandled: () -> Unit,
    onDarkChanged: (Boolean) -> Unit
) {
    val auth = Firebase.auth

    // Stream the Firebase Auth state so the app swaps screens when the user signs in or out.
    val authState by authStateFlow(auth).collectAsStateWithLifecycle(
        initialValue = auth.currentUser
    )

    // Binding to a local val lets the else branch treat user as non-null, since a delegated
    // property can't be smart-cast. Seeding with auth.currentUser means a user who is already
    // signed in never sees the sign-in screen first.
    when (val user = authState) {
        null -> AuthScreen(
            appearanceSwitch = { AppearanceSwitch(dark, onDarkChanged, enabled = true) },
            onSignedIn = { /* the authStateFlow above swaps us into the app */ }
        ) { }
        else -> {
            // Only the gate is keyed on the uid, so a new account gets a fresh gate;
            // the inner shell is not keyed.
            key(user.uid) {
                LicenceGate(user = user) {
                    AuthenticatedFiberOpsShell(
                        uid = user.uid,
                        displayName = user.displayName
                            ?: user.email?.substringBefore("@")
                            ?: "NOC Staff",
                        email = user.email ?: "",
                        dark = dark,
                        onDarkChanged = onDarkChanged,
                        link = link,
                        onIssueLinkHandled = onIssueHandled
                    )
                }
            }
        }
    }
}
