package com.example.ui

import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpsDebugTmpTest {
    @Test
    fun clear() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val r = runCatching { runBlocking { withTimeout(5000) { CredentialManager.create(app).clearCredentialState(ClearCredentialStateRequest()) } } }
        System.out.println("DEBUGCLEAR " + r)
    }
}
