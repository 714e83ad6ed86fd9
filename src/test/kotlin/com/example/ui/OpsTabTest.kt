/*
 * Checks the Ops tab's sign-out, its Drive backup flow and the guided designer, each inside
 * AuthenticatedFiberOpsShell for a user whom signIn signs in with a Google credential. Before any
 * shell is composed, signIn installs AndroidKeyStoreStandIn, starts a DriveStandIn and points
 * DriveBackupClient at its url through a system property. stop signs out and closes drive after
 * each test. showShell writes or removes the stored designer choice under uid in fiberops_design
 * before composing, which decides whether the designer asks for a mode. It then waits until the
 * view model has a workspace.
 */
package com.example.ui

import android.accounts.AccountManager
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.AuthenticatedFiberOpsShell
import com.example.backup.BackupEncryption
import com.example.backup.DriveBackupClient
import com.example.model.AssetType
import com.example.standin.AndroidKeyStoreStandIn
import com.example.standin.DriveStandIn
import com.example.viewmodel.FiberOpsViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Ops tab, the Drive backup it opens and the guided designer, in the shell behind the licence gate. */
@RunWith(RobolectricTestRunner::class)
class OpsTabTest {
    /**
     * Runs as the inner link of chain, so ComponentActivity is registered before this rule
     * launches it.
     */
    val compose = createAndroidComposeRule<ComponentActivity>()

    /** Library manifests are not merged here, so the host activity is made known before it starts. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private val email = "ops.tester@example.com"
    /**
     * Set in signIn from the signed-in user; it keys both the preferences entry and the view
     * model.
     */
    private lateinit var uid: String
    private lateinit var drive: DriveStandIn

    @Before
    fun signIn() {
        AndroidKeyStoreStandIn.install()
        drive = DriveStandIn.start()
        // Must be set before the shell creates a DriveBackupClient, so that backups go to this
        // drive's url.
        System.setProperty(DriveBackupClient.API_URL_PROPERTY, drive.url)
        val claims = JSONObject().put("sub", "g-4711").put("email", email).put("name", "Ops Tester").toString()
        // A fixed first segment followed by the claims JSON in URL-safe base64 without padding,
        // carrying sub, email and name.
        val idToken = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray())
        // runBlocking with await waits for the Firebase task, so uid is known before any test
        // composes.
        val result = runBlocking { FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await() }
        uid = result.user!!.uid
    }

    @After
    fun stop() {
        // Signing out and closing drive after each test keeps later tests from seeing this user or
        // this server.
        FirebaseAuth.getInstance().signOut()
        drive.close()
    }

    /** Composes the shell as FiberOpsRoot does; [designMode] is the stored designer choice. */
    private fun showShell(designMode: String?) {
        // commit writes synchronously, so the shell sees the choice when it is composed right
        // after; null removes the entry, as on a first visit.
        compose.activity.getSharedPreferences("fiberops_design", Context.MODE_PRIVATE).edit()
            .apply { if (designMode == null) remove(uid) else putString(uid, designMode) }.commit()
        compose.setContent {
            AuthenticatedFiberOpsShell(
                uid = uid,
                displayName = "Ops Tester",
                email = email,
                dark = false,
                onDarkChanged = {},
                link = null,
                onIssueLinkHandled = {},
            )
        }
        // A workspace in uiState shows the view model has finished setting up for uid.
        compose.waitUntil(10_000) { viewModel().uiState.value.workspace != null }
    }

    private fun viewModel(): FiberOpsViewModel = ViewModelProvider(compose.activity)[uid, FiberOpsViewModel::class.java]

    private fun openOps() {
        // onFirst lets the click go ahead even if several nodes carry nav_ops; waitForIdle lets
        // the tab settle before the test goes on.
        compose.onAllNodesWithTag("nav_ops").onFirst().performClick()
        compose.waitForIdle()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun opsSignOutSignsTheUserOut() {
        showShell("free")
        openOps()
        compose.onAllNodesWithText("Sign out").onFirst().performClick()
        compose.waitUntil(10_000) { FirebaseAuth.getInstance().currentUser == null }
    }

    @Test
    fun opsBackupCardOpensDriveBackupAndBacksUpEncrypted() {
        showShell("free")
        openOps()
        // The backup entry may be off screen, so the first scrollable node is scrolled until it is
        // composed.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Backup network to Google Drive"))
        compose.onNodeWithText("Backup network to Google Drive").performClick()
        compose.onNodeWithText("Connect Google Drive").performClick()
        // Google's account chooser: the user picks the signed-in account.
        val shadow = shadowOf(compose.activity)
        // The chooser is launched for a result; the test waits until Robolectric has recorded that
        // start.
        compose.waitUntil(5_000) { shadow.peekNextStartedActivityForResult() != null }
        val chooser = shadow.nextStartedActivityForResult
        // receiveResult feeds the recorded request back with RESULT_OK and the account name, as if
        // the user had picked email.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email))
        // Connected: the dialog now offers the backup.
        waitForText("Back up now")

        compose.onNodeWithText("Back up now").performClick()
        // The upload is asynchronous; the drive's file list for the account shows when it lands.
        compose.waitUntil(20_000) { drive.filesOf(email).any { it.name.endsWith(".bsnmbackup") } }
        // single also fails if more than one backup file was written.
        val backup = drive.filesOf(email).single { it.name.endsWith(".bsnmbackup") }
        // BackupEncryption.isKeyed must accept the uploaded bytes, and the file's
        // fiberopsBackupOwner property must equal uid.
        assertTrue(BackupEncryption.isKeyed(backup.content))
        assertEquals(uid, backup.appProperties["fiberopsBackupOwner"])
        waitForText("Network backed up to Google Drive.")
    }

    @Test
    fun guidedCoreSetupSavesTheChosenRouter() {
        showShell(null)
        // First visit: the designer asks for a mode; Guided Setup is preselected.
        waitForText("Guided Setup")
        compose.onNodeWithText("Continue").performClick()
        waitForText("Set up core devices")
        compose.onNodeWithText("Choose a device model").performClick()
        waitForText("MikroTik Router models")
        compose.onNodeWithText("MikroTik CCR1009-7G-1C-1S+").performClick()
        // Scrolls the add button into view before clicking it.
        compose.onNodeWithTag("guided_add_device").performScrollTo().performClick()
        compose.onNodeWithText("Continue").performClick()
        waitForText("Connect the core devices")
        compose.onNodeWithTag("guided_core_done").performClick()

        // Saving is asynchronous; after the wait, single demands exactly one router of that type.
        compose.waitUntil(10_000) { viewModel().uiState.value.assets.any { it.parsedType == AssetType.MIKROTIK_ROUTER } }
        val router = viewModel().uiState.value.assets.single { it.parsedType == AssetType.MIKROTIK_ROUTER }
        // The chosen model must have filled in a non-blank port profile.
        assertTrue(router.portProfile!!.isNotBlank())
        // Finishing the guided flow stores guided under uid, replacing the entry that showShell
        // removed.
        assertEquals("guided", compose.activity.getSharedPreferences("fiberops_design", Context.MODE_PRIVATE).getString(uid, null))
    }
}
