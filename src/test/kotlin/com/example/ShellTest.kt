package com.example

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.example.telemetry.LiveIssueLink
import com.example.ui.theme.FiberOpsTheme
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shell that the licence gate wraps, composed for a signed-in stand-in user. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule(order = 0)
    val host = StandInHost()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun showShell(link: LiveIssueLink? = null, onLinkHandled: () -> Unit = {}) {
        StandInHost.signInGoogleAccount("noc@example.net", "NOC Staff")
        val user = checkNotNull(Firebase.auth.currentUser)
        compose.activity.setContent {
            FiberOpsTheme(dark = false) {
                AuthenticatedFiberOpsShell(
                    uid = user.uid,
                    displayName = "NOC Staff",
                    email = "noc@example.net",
                    dark = false,
                    onDarkChanged = {},
                    link = link,
                    onIssueLinkHandled = onLinkHandled,
                )
            }
        }
    }

    @Test
    fun bottomBarSwitchesBetweenTheFiveTabs() {
        showShell()
        compose.onNodeWithTag("nav_monitor").assertIsSelected()
        // The list ends on nav_monitor, so the start tab is also checked after being reselected
        // from Ops, not only in its initial state.
        for (tag in listOf("nav_map", "nav_diagram", "nav_trace", "nav_ops", "nav_monitor")) {
            compose.onNodeWithTag(tag).performClick()
            compose.onNodeWithTag(tag).assertIsSelected()
        }
    }

    @Test
    fun backFromAnotherTabReturnsToMonitor() {
        showShell()
        compose.onNodeWithTag("nav_trace").performClick()
        compose.onNodeWithTag("nav_trace").assertIsSelected()
        // Back is dispatched on the UI thread, where the activity's back dispatcher is meant to be
        // called.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithTag("nav_monitor").assertIsSelected()
    }

    @Test
    fun issueLinkOfTheSignedInAccountIsHandledOnTheMonitorTab() {
        var handled = 0
        StandInHost.signInGoogleAccount("noc@example.net", "NOC Staff")
        val uid = checkNotNull(Firebase.auth.currentUser).uid
        // The link names the signed-in uid as its account, and the callback only increments
        // handled, so exactly one call is expected once composition goes idle, with the shell
        // still on Monitor.
        showShell(LiveIssueLink(account = uid, id = "issue-1", openedAtMs = 1L)) { handled++ }
        compose.waitForIdle()
        assertEquals(1, handled)
        compose.onNodeWithTag("nav_monitor").assertIsSelected()
    }
}
