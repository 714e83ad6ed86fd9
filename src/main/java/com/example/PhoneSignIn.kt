/*
 * Provides a phone-and-PIN sign-in path and a change-PIN control for accounts created that way. A
 * button sets a remembered flag that shows a dialog. The dialog checks input locally, asks
 * LicenceKeeper for a login answer, trades the returned token for a Firebase Auth session, and
 * then closes through its onDismiss callback. Whether the change-PIN control appears depends on
 * mapping the current Firebase user's uid through PhoneNumbers.fromUid, and the change dialog
 * passes the current and new PIN to LicenceKeeper.changePin. Each dialog keeps its own busy and
 * error state, and busy disables the inputs and dismissal while a request runs.
 */
package com.example

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.licence.LicenceKeeper
import com.example.licence.PhoneLoginAnswer
import com.example.licence.PhoneNumbers
import com.example.ui.components.boxShapeMedium
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.auth.auth
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * "Sign in with phone and PIN" for people who bought the app with a
 * mobile number. It asks the licence server for a Firebase custom token
 * and signs the user in with it (signInWithCustomToken + updateProfile).
 */
@Composable
fun AlternativeSignIn() {
    // The flag lives here, so the dialog's typed number, PIN and error are discarded each time it
    // closes, because PhoneSignInDialog leaves composition.
    var showDialog by remember { mutableStateOf(false) }

    OutlinedButton(
        onClick = { showDialog = true },
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .testTag("phone_sign_in_button"),
        shape = boxShapeMedium
    ) {
        Text(
            stringResource(R.string.phone_sign_in_button),
            style = MaterialTheme.typography.labelLarge
        )
    }

    if (showDialog) {
        PhoneSignInDialog(onDismiss = { showDialog = false })
    }
}

@Composable
private fun PhoneSignInDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One LicenceKeeper is created per dialog instance and reused across recompositions; a fresh
    // one is made each time the dialog opens.
    val licence = remember { LicenceKeeper(context) }

    var number by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Validation runs synchronously before any coroutine starts, so input errors appear without
    // touching busy. The number is checked first, so when both fields are wrong only the number
    // message shows.
    fun signIn() {
        val normalised = PhoneNumbers.normalise(number) ?: run {
            error = "Enter the mobile number you bought the app with, like 01712345678."
            return
        }
        // The PIN field already drops non-digits and caps input at 6, so only a PIN that is too
        // short, such as "12345", reaches this branch.
        if (pin.length != 6) {
            error = "The PIN has 6 digits. It came by SMS after your purchase."
            return
        }
        scope.launch {
            // busy goes up before the network call and error is cleared, so a stale message from
            // an earlier attempt is not shown beside the spinner.
            busy = true
            error = null

            // Problem ends the attempt with the message it carries; Session carries the custom
            // token for Firebase Auth.
            when (val answer = licence.phoneLogin(normalised, pin)) {
                is PhoneLoginAnswer.Problem -> {
                    error = answer.message
                    busy = false
                    return@launch
                }
                is PhoneLoginAnswer.Session -> {
                    // signInWithCustomToken is Auth, not Firestore.
                    val signedIn = runCatching {
                        Firebase.auth.signInWithCustomToken(answer.firebaseToken).await()
                    }.getOrNull()?.user

                    if (signedIn == null) {
                        error = "Sign-in did not finish. Check your internet " +
                            "connection and try again."
                        busy = false
                        return@launch
                    }

                    // Give the account a display name if it has none yet.
                    runCatching {
                        if (signedIn.displayName.isNullOrBlank()) {
                            signedIn.updateProfile(
                                UserProfileChangeRequest.Builder()
                                    .setDisplayName(PhoneNumbers.local(normalised))
                                    .build()
                            ).await()
                        }
                    }

                    // busy is reset before onDismiss, which closes the dialog and removes this
                    // state.
                    busy = false
                    onDismiss()
                }
            }
        }
    }

    // Only the number is needed to request a new PIN; the PIN field is ignored.
    fun forgotPin() {
        val normalised = PhoneNumbers.normalise(number) ?: run {
            error = "Enter your mobile number first, then tap \"Forgot PIN\" again."
            return
        }
        scope.launch {
            busy = true
            // Whatever string requestNewPin returns is shown in the error slot. A null result is
            // replaced with the connection message, and busy is cleared afterwards in either case.
            error = licence.requestNewPin(normalised)
                ?: "Acme Apps could not be reached. Check your internet " +
                "connection and try again."
            busy = false
        }
    }

    // Tapping outside or pressing back is ignored while busy, and the cancel button is disabled.
    // Leaving composition would cancel the rememberCoroutineScope coroutine in the middle of a
    // request.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(stringResource(R.string.phone_sign_in_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Use the mobile number you bought the app with on " +
                        "acmeapps.example and the 6-digit PIN we sent to it by SMS.",
                    style = MaterialTheme.typography.bodyMedium
                )

                OutlinedTextField(
                    value = number,
                    onValueChange = {
                        number = it.filter { c -> c.isDigit() || c == '+' || c == ' ' || c == '-' }
                            .take(20)
                    },
                    label = { Text(stringResource(R.string.phone_number_field)) },
                    placeholder = { Text(stringResource(R.string.phone_number_placeholder)) },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Phone,
                        imeAction = ImeAction.Next
                    ),
                    singleLine = true,
                    enabled = !busy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("phone_number_field")
                )

                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter { c -> c.isDigit() }.take(6) },
                    label = { Text(stringResource(R.string.phone_pin_field)) },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done
                    ),
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    enabled = !busy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("phone_pin_field")
                )

                if (busy) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                }

                error?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // ::forgotPin refers to the local function declared above; like the other
                // controls, it is disabled while a request runs.
                TextButton(
                    onClick = ::forgotPin,
                    enabled = !busy
                ) {
                    Text(stringResource(R.string.phone_forgot_pin))
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = ::signIn,
                enabled = !busy,
                modifier = Modifier.testTag("phone_sign_in_confirm")
            ) {
                Text(stringResource(R.string.phone_sign_in_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text(stringResource(R.string.phone_sign_in_cancel))
            }
        }
    )
}

/**
 * Can the Account security area be shown for THIS account at all? It
 * shows PIN management, which only exists for people who signed in
 * with a number and PIN.
 */
fun hasAccountSecurityLinks(): Boolean {
    // A signed-in account counts only if its uid maps to a number through PhoneNumbers.fromUid.
    // Other signed-in accounts and the signed-out state both give false.
    val user = Firebase.auth.currentUser ?: return false
    return PhoneNumbers.fromUid(user.uid) != null
}

/**
 * Account security, for a signed-in phone+PIN user: one button that
 * opens the change-PIN dialog.
 */
@Composable
fun AccountSecurityLinks() {
    // This repeats the check in hasAccountSecurityLinks, so nothing is drawn for other accounts.
    // The user captured here is passed to ChangePinDialog, which uses it for both the request and
    // the number shown in the prompt.
    val user = Firebase.auth.currentUser ?: return
    if (PhoneNumbers.fromUid(user.uid) == null) return

    var showChangePin by remember { mutableStateOf(false) }

    TextButton(
        onClick = { showChangePin = true },
        modifier = Modifier.testTag("change_pin_button")
    ) {
        Text(stringResource(R.string.change_pin_button))
    }

    if (showChangePin) {
        ChangePinDialog(user = user, onDismiss = { showChangePin = false })
    }
}

@Composable
private fun ChangePinDialog(user: FirebaseUser, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val licence = remember { LicenceKeeper(context) }

    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Checks run in a fixed order: the lengths of current and new, then the repeat match, then
    // sameness. With current 123456, new 654321 and repeat 65432, the match check fails, because
    // the repeat's own length is checked only through this comparison.
    fun save() {
        if (current.length != 6 || next.length != 6) {
            error = "PINs have 6 digits."
            return
        }
        if (next != again) {
            error = "The new PIN and its repeat do not match."
            return
        }
        if (next == current) {
            error = "The new PIN is the same as the current one."
            return
        }
        scope.launch {
            busy = true
            error = null
            val answer = licence.changePin(user, current, next)
            // busy drops before the answer is inspected, so the fields become editable again
            // whether or not the change succeeded.
            busy = false
            if (answer.changed) {
                // On success the message goes to a Toast, because onDismiss on the next line
                // removes the dialog and its error text. On failure the dialog stays open and
                // shows the message.
                Toast.makeText(context, answer.message, Toast.LENGTH_LONG).show()
                onDismiss()
            } else {
                error = answer.message
            }
        }
    }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(stringResource(R.string.change_pin_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // AccountSecurityLinks has already checked the uid before this dialog opens.
                // PhoneNumbers.local formats the number for the prompt, the same call used to set
                // the display name at sign-in.
                val number = PhoneNumbers.local(PhoneNumbers.fromUid(user.uid) ?: "")
                Text(
                    "Choose a new 6-digit PIN for $number. Avoid easy ones like " +
                        "111111 or 123456.",
                    style = MaterialTheme.typography.bodyMedium
                )
                PinField(busy, current, "Current PIN", "current_pin_field") { current = it }
                PinField(busy, next, "New PIN", "new_pin_field") { next = it }
                // Only the last field gets isLast, so the keyboard shows Done there and Next on
                // the other two.
                PinField(busy, again, "New PIN again", "new_pin_again_field", isLast = true) {
                    again = it
                }

                if (busy) CircularProgressIndicator(modifier = Modifier.size(24.dp))

                error?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = ::save,
                enabled = !busy,
                modifier = Modifier.testTag("change_pin_confirm")
            ) { Text(stringResource(R.string.change_pin_confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text(stringResource(R.string.change_pin_cancel))
            }
        }
    )
}

/**
 * Shared masked field for the change dialog. It filters input the same way as the sign-in PIN
 * field, so values handed to onChange never exceed 6 digits.
 */
@Composable
private fun PinField(
    busy: Boolean,
    value: String,
    label: String,
    tag: String,
    isLast: Boolean = false,
    onChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.filter { c -> c.isDigit() }.take(6)) },
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
            imeAction = if (isLast) ImeAction.Done else ImeAction.Next
        ),
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
        enabled = !busy,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
    )
}
