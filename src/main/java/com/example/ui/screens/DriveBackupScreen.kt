/*
 * Runs a Google Drive backup and restore dialog for one uid, plus a quiet automatic backup that
 * keeps working while the dialog is hidden. Each activity-result launcher is turned into a suspend
 * call: the caller stores a CompletableDeferred in state, starts the launcher, and awaits it, and
 * the launcher callback completes it. Every button, the automatic backup and the restore steps go
 * through run, which lets only one operation proceed at a time and shows any failure as a notice.
 * A restore moves from the backup list to a download effect, then to either keyed decryption or a
 * passphrase dialog, then to a preview dialog, and finally to the view model's replace call. Key
 * and plaintext byte arrays are overwritten with zeros in finally blocks once they have been used.
 */
package com.example.ui.screens

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.backup.BackupAccountKey
import com.example.backup.BackupEncryption
import com.example.backup.DriveBackup
import com.example.backup.DriveBackupClient
import com.example.backup.DriveBackupPreferences
import com.example.data.local.PhoneNetwork
import com.example.viewmodel.FiberOpsViewModel
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Date

/**
 * The automatic-backup effect is declared before the `if (!visible) return`, so it stays in
 * composition while the dialog is hidden; the dialogs and the restore effect are composed only
 * while visible is true.
 */
@Composable
fun DriveBackupHost(
    uid: String,
    viewModel: FiberOpsViewModel,
    visible: Boolean,
    onClose: () -> Unit,
    automaticAllowed: Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These objects are keyed on uid, so a different uid builds fresh preferences, client and key
    // holder, and the state below, keyed on preferences, reloads from them.
    val preferences = remember(uid) { DriveBackupPreferences(context, uid) }
    val client = remember(uid) { DriveBackupClient(uid) }
    val accountKey = remember(uid) { BackupAccountKey(uid, preferences) }
    val authorizationClient = remember(context) { Identity.getAuthorizationClient(context) }
    val network by viewModel.localNetwork.collectAsState()
    // A null email means no Drive account is connected; this picks which branch of the dialog is
    // shown and turns off automatic backups.
    var connectedEmail by remember(preferences) { mutableStateOf(preferences.email) }
    var lastBackupMillis by remember(preferences) { mutableStateOf(preferences.lastBackup) }
    // The revision last uploaded; any local network revision above it counts as changes waiting
    // for backup.
    var backedUpRevision by remember(preferences) { mutableStateOf(preferences.lastRevision) }
    var working by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Non-null only while the Drive consent screen is open; the launcher callback completes it and
    // authorize awaits it.
    var authorizationRequest by remember {
        mutableStateOf<CompletableDeferred<AuthorizationResult>?>(null)
    }
    var accountRequest by remember { mutableStateOf<CompletableDeferred<String>?>(null) }
    var availableBackups by remember { mutableStateOf<List<DriveBackup>>(emptyList()) }
    var showBackups by remember { mutableStateOf(false) }
    var restoreBackup by remember { mutableStateOf<DriveBackup?>(null) }
    var preview by remember { mutableStateOf<PhoneNetwork?>(null) }
    // Raw downloaded bytes of a backup without the keyed marker, held until the passphrase dialog
    // confirms or is dismissed.
    var legacyBackup by remember { mutableStateOf<ByteArray?>(null) }

    val authorizationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result ->
        val deferred = authorizationRequest ?: return@rememberLauncherForActivityResult
        // A cancelled consent screen fails the deferred, so the awaiting authorize throws and run
        // shows this message.
        if (result.resultCode != Activity.RESULT_OK) {
            deferred.completeExceptionally(
                IllegalStateException("Google Drive access was cancelled."),
            )
            return@rememberLauncherForActivityResult
        }
        try {
            // getAuthorizationResultFromIntent can throw; the catch forwards that into the
            // deferred so the awaiting coroutine is never left suspended.
            deferred.complete(authorizationClient.getAuthorizationResultFromIntent(result.data))
        } catch (exception: Exception) {
            deferred.completeExceptionally(exception)
        }
    }
    val accountLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val deferred = accountRequest ?: return@rememberLauncherForActivityResult
        val email = result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        // A missing or blank account name is handled the same as a cancel.
        if (result.resultCode != Activity.RESULT_OK || email.isNullOrBlank()) {
            deferred.completeExceptionally(
                IllegalStateException("Drive account selection was cancelled."),
            )
        } else {
            deferred.complete(email)
        }
    }

    // The deferred is stored before the chooser launches so the callback can find it, and the
    // finally clears it on success, failure or cancellation.
    suspend fun selectGoogleAccount(): String {
        val selection = CompletableDeferred<String>()
        accountRequest = selection
        return try {
            // The chooser lists only accounts of type "com.google"; the null arguments leave the
            // other chooser options unset.
            val intent = AccountManager.newChooseAccountIntent(
                null,
                null,
                arrayOf("com.google"),
                null,
                null,
                null,
                null,
            )
            accountLauncher.launch(intent)
            selection.await()
        } finally {
            accountRequest = null
        }
    }

    // The first request needs no UI; it only has a resolution when consent or sign-in is required.
    // Non-interactive callers, such as the automatic backup, fail at that point instead of opening
    // a screen. Interactive callers show the pending intent and take the token from the consent
    // result.
    suspend fun authorize(interactive: Boolean, selectedEmail: String? = preferences.email): String {
        val request = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope("https://www.googleapis.com/auth/drive.file")))
            .setOptOutIncludingGrantedScopes(true)
        // When no email is given or stored, no account is set on the request.
        selectedEmail?.let { request.setAccount(Account(it, "com.google")) }
        val result = authorizationClient.authorize(request.build()).await()
        if (result.hasResolution()) {
            if (!interactive) throw IllegalStateException("Drive needs attention. Open Backup & Restore to reconnect.")
            val consent = CompletableDeferred<AuthorizationResult>()
            authorizationRequest = consent
            return try {
                authorizationLauncher.launch(
                    IntentSenderRequest.Builder(requireNotNull(result.pendingIntent)).build(),
                )
                consent.await().accessToken
                    ?: throw IllegalStateException("Google Drive did not grant access.")
            } finally {
                authorizationRequest = null
            }
        }
        return result.accessToken
            ?: throw IllegalStateException("Google Drive did not grant access.")
    }

    // Besides getting a token, this checks that the Drive account id matches the one saved at
    // connect time, so a backup or restore never uses another Google account; a mismatch throws
    // and becomes the notice.
    suspend fun connectedToken(interactive: Boolean): String {
        val token = authorize(interactive)
        val account = client.account(token)
        check(account.id == preferences.accountId) {
            "This is a different Drive account. Connect the correct account."
        }
        return token
    }

    // The revision comes from the same export call as the snapshot, so the revision recorded
    // afterwards is the one actually uploaded, even if edits arrive during the upload. The key is
    // read on the IO dispatcher and the export and encryption run on Default.
    suspend fun backUp(interactive: Boolean) {
        val localKey = withContext(Dispatchers.IO) { accountKey.key() }
        val (revision, snapshot) = withContext(Dispatchers.Default) { viewModel.exportBackup() }
        try {
            val encrypted = withContext(Dispatchers.Default) {
                BackupEncryption.encryptWithKey(snapshot, localKey)
            }
            // The token is requested only after encryption has finished, so a consent screen opens
            // only when there is something ready to upload.
            val token = connectedToken(interactive)
            client.upload(token, encrypted)
            // This is recorded only after the upload returns; if the upload throws,
            // backedUpRevision stays the same and the changes still show as waiting.
            preferences.recordBackup(revision)
            backedUpRevision = revision
            // The timestamp is read back from preferences, so the UI shows whatever recordBackup
            // stored.
            lastBackupMillis = preferences.lastBackup
            notice = "Network backed up to Google Drive."
        } finally {
            localKey.fill(0)
            snapshot.fill(0)
        }
    }

    // Setting preview opens the restore confirmation dialog; the decrypted bytes are zeroed
    // whether inspectBackup succeeds or throws.
    suspend fun showPreview(bytes: ByteArray) {
        try {
            preview = withContext(Dispatchers.Default) { viewModel.inspectBackup(bytes) }
        } finally {
            bytes.fill(0)
        }
    }

    // A call made while another operation is running is dropped without any message. Each call
    // clears the previous notice.
    fun run(action: suspend () -> Unit) {
        if (working) return
        working = true
        notice = null
        scope.launch {
            try {
                action()
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                // Failures with no message get this generic text.
                notice = throwable.localizedMessage ?: "Could not finish the Drive operation."
            } finally {
                working = false
            }
        }
    }

    // Backs up automatically once local changes have been quiet for a while.
    // Any change to a key restarts this effect and cancels the pending delay, so a backup starts
    // only after 20 seconds with no new revision. Example: edits at 0 s and 15 s lead to one
    // backup at about 35 s.
    LaunchedEffect(network?.revision, connectedEmail, backedUpRevision, automaticAllowed, visible) {
        // Without a network there is no revision to compare, so nothing is scheduled.
        val revision = network?.revision ?: return@LaunchedEffect
        // Skips when automatic backup is not allowed, the dialog is open, no account is connected,
        // or nothing is newer. Example: revision 7 with backedUpRevision 7 returns here, while
        // revision 8 waits.
        if (!automaticAllowed || visible || connectedEmail == null || revision <= backedUpRevision) {
            return@LaunchedEffect
        }
        delay(20_000)
        // Non-interactive, so if Drive needs consent again the backup fails with the reconnect
        // notice instead of opening a screen.
        if (!working) run { backUp(interactive = false) }
    }

    // Nothing below is composed while the dialog is hidden, including the restore effect.
    if (!visible) return

    // Tapping outside or pressing back does not close the dialog while an operation is running.
    AlertDialog(
        onDismissRequest = { if (!working) onClose() },
        confirmButton = {
            TextButton(onClick = onClose, enabled = !working) { Text("Done") }
        },
        title = { Text("Backup & Restore") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 440.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "Your network is stored on this phone. Back it up to your Google Drive — " +
                        "it is encrypted and only your account can open it. No passphrase needed.",
                )
                if (connectedEmail == null) {
                    Button(
                        enabled = !working,
                        onClick = {
                            run {
                                // Connecting chooses an account, authorizes that exact email, and
                                // checks that Drive reports the same email, ignoring case, before
                                // saving the email and Drive account id.
                                val selected = selectGoogleAccount()
                                val token = authorize(interactive = true, selectedEmail = selected)
                                val driveAccount = client.account(token)
                                check(driveAccount.email.equals(selected, ignoreCase = true)) { "Drive returned a different account." }
                                preferences.connect(selected, driveAccount.id)
                                connectedEmail = selected
                                // Resetting to zero makes any existing local revision count as
                                // pending. Example: a network at revision 3 shows the waiting
                                // message and becomes eligible for the automatic backup.
                                lastBackupMillis = 0L
                                backedUpRevision = 0L
                            }
                        },
                    ) { Text("Connect Google Drive") }
                } else {
                    // connectedEmail is a delegated var, so it is not smart-cast; this branch runs
                    // only when it was non-null.
                    Text(checkNotNull(connectedEmail), style = MaterialTheme.typography.titleSmall)
                    Text(
                        if (lastBackupMillis == 0L) "No successful backup on this phone yet"
                        else "Last backup · ${
                            DateFormat.getDateTimeInstance().format(Date(lastBackupMillis))
                        }",
                    )
                    // A missing network counts as revision 0, which is never above
                    // backedUpRevision, so no waiting message appears.
                    if ((network?.revision ?: 0L) > backedUpRevision) {
                        Text("Local changes are waiting for backup.")
                    }
                    // Disabled while no network is loaded.
                    Button(
                        enabled = !working && network != null,
                        onClick = { run { backUp(interactive = true) } },
                    ) { Text("Back up now") }
                    OutlinedButton(
                        enabled = !working,
                        onClick = {
                            run {
                                // The account check runs before listing, so the list always comes
                                // from the connected account.
                                val token = connectedToken(interactive = true)
                                availableBackups = client.list(token)
                                showBackups = true
                            }
                        },
                    ) { Text("Restore from Drive") }
                    TextButton(
                        enabled = !working,
                        onClick = {
                            run {
                                // After disconnecting, backedUpRevision takes whatever revision
                                // preferences now hold rather than zero, and the null email stops
                                // automatic backups.
                                preferences.disconnect()
                                connectedEmail = null
                                lastBackupMillis = 0L
                                backedUpRevision = preferences.lastRevision
                            }
                        },
                    ) { Text("Disconnect") }
                }

                if (working) Text("Working…")
                notice?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        },
    )

    // Choosing an entry closes this list and sets restoreBackup, which starts the download effect
    // below.
    if (showBackups) {
        AlertDialog(
            onDismissRequest = { showBackups = false },
            confirmButton = { TextButton(onClick = { showBackups = false }) { Text("Close") } },
            title = { Text("Choose a backup") },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                ) {
                    if (availableBackups.isEmpty()) {
                        Text("No backups were found in this Drive account.")
                    }
                    availableBackups.forEach { backup ->
                        TextButton(
                            modifier = Modifier.fillMaxWidth(),
                            onClick = {
                                showBackups = false
                                restoreBackup = backup
                            },
                        ) { Text(backup.name) }
                    }
                }
            },
        )
    }

    // restoreBackup is cleared at once so that choosing the same backup again changes the key from
    // null and restarts this effect. The work runs in run's scope, so it keeps going if this
    // effect is cancelled.
    LaunchedEffect(restoreBackup) {
        val backup = restoreBackup ?: return@LaunchedEffect
        restoreBackup = null
        run {
            val localKey = withContext(Dispatchers.IO) { accountKey.key() }
            try {
                // The token is checked against the connected account again before each download.
                val remote = client.download(connectedToken(interactive = true), backup.id)
                // Older backups need the user's passphrase, so the raw bytes are held until the
                // passphrase dialog confirms or is dismissed. Files without the keyed marker are
                // the older ones.
                if (!BackupEncryption.isKeyed(remote)) legacyBackup = remote
                else showPreview(
                    withContext(Dispatchers.Default) {
                        // The decrypted bytes go to showPreview, which zeroes them after parsing.
                        BackupEncryption.decryptWithKey(remote, localKey)
                    },
                )
            } finally {
                // The key is zeroed whether the download or decryption succeeds or fails.
                localKey.fill(0)
            }
        }
    }

    // Confirming clears legacyBackup first, which closes this dialog before decryption starts.
    legacyBackup?.let { backup ->
        PassphraseDialog(
            title = "Unlock older backup",
            creating = false,
            onDismiss = { legacyBackup = null },
            onConfirm = { passphrase ->
                legacyBackup = null
                run {
                    try {
                        // The downloaded bytes are zeroed after this attempt whether decryption
                        // succeeds or fails.
                        val decrypted = withContext(Dispatchers.Default) {
                            BackupEncryption.decrypt(
                                backup,
                                passphrase.toCharArray(),
                            )
                        }
                        showPreview(decrypted)
                    } finally { backup.fill(0) }
                }
            },
        )
    }

    // The counts let the user check the backup before it overwrites the local network.
    preview?.let { backup ->
        AlertDialog(
            onDismissRequest = { preview = null },
            title = { Text("Replace this phone's network?") },
            text = {
                Text(
                    "${backup.assets.size} assets, ${backup.connections.size} links, and " +
                        "${backup.subscribers.size} subscribers. Restoring replaces the network " +
                        "stored on this phone.",
                )
            },
            confirmButton = {
                Button(
                    enabled = !working,
                    onClick = {
                        preview = null
                        run {
                            // join keeps working true until the replacement finishes, so "Backup
                            // restored." appears only after it is done and other actions stay
                            // disabled until then.
                            viewModel.replaceNetworkFromBackup(backup).join()
                            notice = "Backup restored."
                        }
                    },
                ) { Text("Restore") }
            },
            dismissButton = { TextButton(onClick = { preview = null }) { Text("Cancel") } },
        )
    }

}

/**
 * In creating mode the confirm button needs at least 12 characters and a matching repeat, so
 * "abcdefghijk" with 11 characters stays disabled; otherwise any non-empty text is enough. Both
 * fields are cleared right after onConfirm is called.
 */
@Composable
private fun PassphraseDialog(
    title: String,
    creating: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    var passphrase by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (creating) {
                    Text(
                        "Use at least 12 characters and keep a copy somewhere safe. " +
                            "You’ll need it to restore on another phone.",
                    )
                } else {
                    Text("This backup was made with a recovery passphrase. Enter it once to open the backup.")
                }
                OutlinedTextField(
                    value = passphrase,
                    onValueChange = { passphrase = it },
                    label = { Text("Passphrase") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                if (creating) {
                    OutlinedTextField(
                        value = confirmation,
                        onValueChange = { confirmation = it },
                        label = { Text("Repeat passphrase") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                enabled = if (creating) passphrase.length >= 12 && passphrase == confirmation
                else passphrase.isNotEmpty(),
                onClick = {
                    onConfirm(passphrase)
                    passphrase = ""
                    confirmation = ""
                },
            ) { Text(if (creating) "Save and back up" else "Preview restore") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
