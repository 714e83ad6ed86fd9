package com.example

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.data.remote.FirestoreTopologyRepository
import com.example.ui.theme.FiberOpsTheme
import com.example.viewmodel.FiberOpsUiState
import com.example.viewmodel.FiberOpsViewModel
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * Behind the licence gate: the host's stand-ins ([StandInHost]), a signed-in Google stand-in user and the
 * shell that the gate wraps, composed in a plain activity (library manifests are not merged here, so the
 * activity is made known before it starts).
 */
class ShellHost(private val email: String, private val name: String) : TestRule {
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val chain = RuleChain.outerRule(StandInHost()).around(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    override fun apply(base: Statement, description: Description): Statement = chain.apply(base, description)

    /** The signed-in stand-in user's uid, which is also the workspace (and view model key). */
    val uid by lazy {
        StandInHost.signInGoogleAccount(email, name)
        checkNotNull(Firebase.auth.currentUser).uid
    }

    fun viewModel(): FiberOpsViewModel = ViewModelProvider(compose.activity)[uid, FiberOpsViewModel::class.java]

    fun state(): FiberOpsUiState = viewModel().uiState.value

    /** Composes the shell as MainActivity and FiberOpsRoot do (light theme), with the designer's [mode] already chosen. */
    fun showShell(mode: String = "free") {
        compose.activity.getSharedPreferences("fiberops_design", Context.MODE_PRIVATE).edit().putString(uid, mode).commit()
        compose.setContent { FiberOpsTheme(dark = false) { AuthenticatedFiberOpsShell(uid, name, email, false, {}, null, {}) } }
    }

    /** Loads the sample network into the user's workspace, composes the shell and opens [tab]. */
    fun openOnSampleNetwork(tab: String, mode: String = "free") {
        runBlocking {
            val repository = FirestoreTopologyRepository(compose.activity, uid)
            repository.initialize().getOrThrow()
            repository.loadDemoNetwork().getOrThrow()
        }
        showShell(mode)
        compose.waitUntil(15_000) { state().assets.any { it.id == "asset_olt_north" } }
        compose.onAllNodes(hasText(tab) and hasClickAction()).onFirst().performClick()
        compose.waitForIdle()
    }
}
