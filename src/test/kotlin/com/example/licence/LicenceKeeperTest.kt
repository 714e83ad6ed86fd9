/*
 * Drives LicenceKeeper against a local licence server started per test instance. The server's URL
 * reaches the keeper through a system property that each test sets and that is cleared after it.
 * The first test signs a user into Firebase with a Google credential built from a hand-made ID
 * token. It then checks that a refusing server gives NotLicensed, stores nothing, yields no
 * checkout URL and answers phone login with a problem. The second test serves an update manifest
 * and checks how checkDirectUpdate compares its versionCode with the installed one.
 */
package com.example.licence

import com.example.standin.LicenceServerStandIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import java.net.InetAddress
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LicenceKeeperTest {
    private val server = LicenceServerStandIn.start()

    @After
    fun stop() {
        // System properties are JVM-wide, so a leftover URL would carry over to any later test in
        // the same process.
        server.close()
        System.clearProperty(LicenceKeeper.SERVER_URL_PROPERTY)
    }

    @Test
    fun refusingServerLeavesTheAccountNotLicensed() = runBlocking {
        System.setProperty(LicenceKeeper.SERVER_URL_PROPERTY, server.url)
        val claims = """{"sub":"1","email":"noc@isp.example"}""".toByteArray()
        // Three dot-separated parts with an empty last one; the middle part carries the claims as
        // unpadded URL-safe Base64.
        val idToken = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims) + "."
        val user = FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await().user!!
        val keeper = LicenceKeeper(RuntimeEnvironment.getApplication())

        val state = keeper.refresh(user)
        assertTrue(state is LicenceState.NotLicensed)
        // Nothing usable was stored: offline the keeper still cannot say the app is licensed.
        assertEquals(LicenceState.Checking, keeper.stored("noc@isp.example"))
        assertEquals(null, keeper.checkout(user).url)
        assertTrue(keeper.phoneLogin("+8801712345678", "482913") is PhoneLoginAnswer.Problem)
    }

    @Test
    fun directUpdateIsOfferedOnlyForABuildNewerThanTheInstalledOne() = MockWebServer().use { manifest ->
        repeat(2) { manifest.enqueue(MockResponse.Builder().body("""{"versionCode":9,"apkUrl":"https://updates.example/app.apk"}""").build()) }
        manifest.start(InetAddress.getLoopbackAddress(), 0)
        val url = manifest.url("/update.json").toString()
        // Equal version codes offer nothing; only a strictly newer build returns the update.
        assertEquals(null, runBlocking { checkDirectUpdate(currentVersion = 9, url = url) })
        assertEquals(9, runBlocking { checkDirectUpdate(currentVersion = 8, url = url) }?.versionCode)
    }
}
