package com.example

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.standin.GoogleAccountStandIn
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * waitUntilAtLeastOneExists is an experimental test API, so the opt-in is needed for the waits
 * below.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule(order = 0)
    val host = StandInHost()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun signInWithGoogleToTheLock() {
        GoogleAccountStandIn.account = GoogleAccountStandIn.Account("noc@example.net", "NOC Staff")
        compose.onNodeWithTag("google_sign_in_button").performClick()
        // Waiting for the refusal text means sign-in and the licence check have both finished
        // before the callers assert anything.
        compose.waitUntilAtLeastOneExists(hasText("No licence for this account"), 15_000)
    }

    @Test
    fun googleSignInReachesTheLockScreenWithTheRefusal() {
        signInWithGoogleToTheLock()
        assertEquals("noc@example.net", Firebase.auth.currentUser?.email)
        compose.onNodeWithTag("licence_gate").assertExists()
        compose.onNodeWithText("noc@example.net").assertExists()
        compose.onNodeWithText("No licence was found for this account.", substring = true).assertExists()
    }

    @Test
    fun signOutFromTheLockScreenReturnsToTheSignInScreen() {
        signInWithGoogleToTheLock()
        // This is the lock screen's own sign-out, since without a licence the shell is never
        // reached.
        compose.onNodeWithText("Sign out").performClick()
        compose.waitUntilAtLeastOneExists(hasTestTag("auth_screen"), 5_000)
        assertNull(Firebase.auth.currentUser)
    }

    @Test
    fun googleSignInWithNoAccountOnThePhoneStaysSignedOut() {
        compose.onNodeWithTag("google_sign_in_button").performClick()
        compose.waitUntilAtLeastOneExists(hasTestTag("auth_error"), 5_000)
        assertNull(Firebase.auth.currentUser)
    }

    @Test
    fun phoneDialogChecksTheNumberAndThePin() {
        compose.onNodeWithTag("phone_sign_in_button").performClick()
        // Five digits is rejected as a mobile number; the second attempt fixes the number but
        // gives a three-digit PIN, which fails the six-digit check.
        compose.onNodeWithTag("phone_number_field").performTextInput("12345")
        compose.onNodeWithTag("phone_sign_in_confirm").performClick()
        compose.onNodeWithText("Enter the mobile number you bought the app with", substring = true).assertExists()
        compose.onNodeWithTag("phone_number_field").performTextReplacement("01712345678")
        compose.onNodeWithTag("phone_pin_field").performTextInput("123")
        compose.onNodeWithTag("phone_sign_in_confirm").performClick()
        compose.onNodeWithText("The PIN has 6 digits", substring = true).assertExists()
    }

    @Test
    fun phoneSignInAndForgotPinShowTheServersAnswers() {
        compose.onNodeWithTag("phone_sign_in_button").performClick()
        compose.onNodeWithTag("phone_number_field").performTextInput("01712345678")
        // These values pass both local checks, so the messages awaited below are the refusals, not
        // validation errors; the forgot-PIN button is found through its string resource.
        compose.onNodeWithTag("phone_pin_field").performTextInput("123456")
        compose.onNodeWithTag("phone_sign_in_confirm").performClick()
        compose.waitUntilAtLeastOneExists(hasText("Sign-in by mobile number was refused."), 10_000)
        assertNull(Firebase.auth.currentUser)
        compose.onNodeWithText(compose.activity.getString(R.string.phone_forgot_pin)).performClick()
        compose.waitUntilAtLeastOneExists(hasText("No new PIN was sent."), 10_000)
    }
}
