/*
 * Hosts the Compose UI, which starts at FiberOpsRoot. It owns a ProUpgrade that is refreshed on
 * each resume and closed on destroy. It turns launching and later intents into a pending
 * live-issue link and keeps the dark or light choice in shared preferences. It also restyles the
 * system bars and shares the upgrade and a NetworkAds instance with the composables below it.
 */
package com.example

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.example.telemetry.LiveIssueLink
import com.example.telemetry.LiveIssueStore
import com.example.ui.theme.FiberOpsTheme

/**
 * Activity hosting the Compose UI.
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before setContent, so onResume, onDestroy and the composition all see
     * it set.
     */
    private lateinit var upgrade: ProUpgrade

    /** A live-issue link taken from the launching intent, waiting to be handled. */
    private var pendingIssue by mutableStateOf<LiveIssueLink?>(null)

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground.
        upgrade.refresh()
    }

    override fun onDestroy() {
        // Closed before super.onDestroy so the upgrade is released while the activity is still
        // valid.
        upgrade.close()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent return this one instead of the
        // launch intent.
        setIntent(intent)
        // pendingIssue is Compose state, so this assignment recomposes FiberOpsRoot with the new
        // link.
        pendingIssue = LiveIssueStore.linkFrom(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate so the app theme is in place before the window and
        // content are set up.
        setTheme(R.style.Theme_MyApplication)
        super.onCreate(savedInstanceState)
        pendingIssue = LiveIssueStore.linkFrom(intent)

        // Scale the splash icon up slightly while the splash fades out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The splashScreen API exists only from Android 12, which is what the version check
            // guards.
            splashScreen.setOnExitAnimationListener { provider ->
                provider.iconView?.animate()?.scaleX(1.06f)?.scaleY(1.06f)?.setDuration(220L)?.start()
                // Fades the whole splash over the same 220 ms as the icon scale and removes it
                // only once the fade has ended.
                provider.animate()
                    .alpha(0f)
                    .setDuration(220L)
                    .withEndAction { provider.remove() }
                    .start()
            }
        }

        upgrade = ProUpgrade(this)
        // Remembered appearance; the theme is persisted back on toggle.
        val appearance = getSharedPreferences("fiberops_appearance", MODE_PRIVATE)
        setContent {
            // The preference is read once when first composed. onDarkChanged then updates both
            // this state and the stored value.
            var dark by remember {
                mutableStateOf(appearance.getBoolean("dark", false))
            }
            // Restyle the system bars to match the current theme.
            SideEffect {
                // SideEffect runs after each successful recomposition, so the transparent
                // edge-to-edge bars switch style whenever dark changes.
                val bars = if (dark) {
                    SystemBarStyle.dark(Color.TRANSPARENT)
                } else {
                    SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                }
                enableEdgeToEdge(statusBarStyle = bars, navigationBarStyle = bars)
            }
            FiberOpsTheme(dark) {
                // Remembered, so a single NetworkAds lives across recompositions.
                val ads = remember { NetworkAds(this@MainActivity, upgrade) }
                // Discards the ads when they leave composition or ownership changes.
                DisposableEffect(ads, upgrade.owned) {
                    onDispose {
                        ads.discard()
                    }
                }
                CompositionLocalProvider(LocalProUpgrade provides upgrade, LocalNetworkAds provides ads) {
                    // onIssueHandled also swaps in a plain main intent, so a recreated activity's
                    // onCreate does not pick up the handled link again.
                    FiberOpsRoot(
                        dark = dark,
                        link = pendingIssue,
                        onIssueHandled = {
                            pendingIssue = null
                            intent = Intent(Intent.ACTION_MAIN).setClass(this, MainActivity::class.java)
                        },
                        onDarkChanged = { isDark ->
                            dark = isDark
                            appearance.edit().putBoolean("dark", isDark).apply()
                        },
                    )
                }
            }
        }
    }
}
