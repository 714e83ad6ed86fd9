/*
 * Builds the sign-in screen and runs the Google sign-in as a coroutine that shares two state
 * values with the layout: busy disables the button and shows a spinner, and error shows a message
 * under it. A click launches on the composition's scope and asks Credential Manager for a
 * credential. It then checks the credential's type, exchanges its ID token with Firebase Auth and
 * only then calls onSignedIn. The layout is one scrolling column capped at 460 dp, with the other
 * sign-in option, the appearance switch and the footer placed last, in that order.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.example.AlternativeSignIn
import com.example.R
import com.example.networkManagerName
import com.example.ui.components.boxShapeMedium
import com.example.ui.theme.electricBlue
import com.example.ui.theme.inkPrimary
import com.example.ui.theme.inkSecondary
import com.example.ui.theme.midnightBlack
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.Firebase
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.auth
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * The sign-in screen: Google sign-in (a Google ID credential from Credential Manager, handed to
 * Firebase Auth) and the phone + PIN sign-in. The root leaves this screen through its auth-state
 * flow once Firebase has a user.
 */
@Composable
fun AuthScreen(
    appearanceSwitch: @Composable () -> Unit,
    onSignedIn: () -> Unit,
    footer: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on context, so a new manager is made only when the context changes, not on each
    // recomposition.
    val credentialManager = remember(context) { CredentialManager.create(context) }
    // Plain remember keeps busy and error across recompositions but not across a configuration
    // change, so both reset to false and null then.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // A local function, so the button can pass ::signInWithGoogle. Each call launches a new
    // coroutine on the composition's scope. The button is disabled while busy, which keeps a
    // second click from starting a parallel attempt.
    fun signInWithGoogle() {
        scope.launch {
            busy = true
            // The previous message is cleared first, so a retry that succeeds or is cancelled
            // shows no stale error.
            error = null
            try {
                // Filtering by authorized accounts is off, so the picker offers every Google
                // account on the device, not only ones used here before; the server client id
                // comes from resources.
                val option = GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(false)
                    .setServerClientId(context.getString(R.string.default_web_client_id))
                    .build()
                val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
                // This suspends until the user picks an account, cancels or the call fails; the
                // last two arrive as exceptions caught below.
                val credential = credentialManager.getCredential(context, request).credential
                // Only a Google ID token credential is accepted; any other credential type leaves
                // the user signed out and sets the message instead.
                if (credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    val google = GoogleIdTokenCredential.createFrom(credential.data)
                    // await suspends until Firebase finishes; a failed sign-in throws into the
                    // generic catch, so onSignedIn runs only after success.
                    Firebase.auth.signInWithCredential(GoogleAuthProvider.getCredential(google.idToken, null)).await()
                    onSignedIn()
                } else {
                    error = "That account cannot be used here. Choose a Google account."
                }
            } catch (_: GetCredentialCancellationException) {
                // The user closed the account picker: nothing to report.
            } catch (e: GetCredentialException) {
                // The exception's own message is preferred, and the fixed text is used only when
                // it has none.
                error = e.errorMessage?.toString() ?: "No Google account is available on this phone."
            } catch (e: Exception) {
                // This catches everything else, Firebase failures included, and shows a fixed
                // message without the exception's details.
                error = "Sign-in did not finish. Check your internet connection and try again."
            }
            // This is reached after success and after each of the three catches, so the button is
            // enabled again whatever the outcome.
            busy = false
        }
    }

    // The status and navigation bar paddings come after the background, so the dark colour fills
    // behind the bars while the content stays clear of them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(midnightBlack)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.Center,
    ) {
        // The 460 dp cap comes before fillMaxWidth, so the column fills narrow screens but stays
        // centred at that width on wide ones; the scroll keeps every control reachable on short
        // screens.
        Column(
            modifier = Modifier
                .widthIn(max = 460.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
                .testTag("auth_screen"),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(text = networkManagerName(), color = inkPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Text(text = "Sign in to open your network.", color = inkSecondary, style = MaterialTheme.typography.bodyMedium)
            Button(
                onClick = ::signInWithGoogle,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(52.dp).testTag("google_sign_in_button"),
                shape = boxShapeMedium,
                colors = ButtonDefaults.buttonColors(containerColor = electricBlue, contentColor = Color.White),
            ) {
                Text("Sign in with Google", fontWeight = FontWeight.Bold)
            }
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp).align(Alignment.CenterHorizontally))
            }
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("auth_error"))
            }
            AlternativeSignIn()
            appearanceSwitch()
            footer()
        }
    }
}
