package com.example

import android.content.Context
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0)
    val host = StandInHost()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun signedOutStartShowsTheSignInScreen() {
        compose.onNodeWithTag("auth_screen").assertExists()
        compose.onNodeWithTag("google_sign_in_button").assertExists()
        compose.onNodeWithTag("phone_sign_in_button").assertExists()
    }

    @Test
    fun darkAppearanceIsAppliedAtOnceAndKeptAcrossARestart() {
        compose.onNodeWithTag("appearance_switch").assertIsOff().performClick()
        compose.onNodeWithTag("appearance_switch").assertIsOn()
        val prefs = compose.activity.getSharedPreferences("fiberops_appearance", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("dark", false))
        // recreate destroys and recreates the activity, so the switch must come back on in the new
        // instance rather than only in the one that was clicked.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithTag("appearance_switch").assertIsOn()
    }
}
