package com.example.ui

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.model.AssetType
import com.example.model.ConnectionMethod
import com.example.model.NetworkAsset
import com.example.ui.screens.CatalogPicker
import com.example.ui.screens.DeviceLoginFields
import com.example.ui.screens.MonitorRecord
import com.example.ui.screens.MonitorRecordDialog
import com.example.ui.screens.PhysicalPorts
import org.junit.Rule
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Ui1DebugTmpTest {
    val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private fun check(name: String, content: @androidx.compose.runtime.Composable () -> Unit) {
        compose.setContent(content)
        val t = System.currentTimeMillis()
        try { compose.waitForIdle(); println("DEBUG $name idle ok") } catch (e: Throwable) { println("DEBUG $name NOT idle ${System.currentTimeMillis() - t}") }
    }

    @Test fun g() {
        check("actionsThenEdit") { MonitorRecordDialog(MonitorRecord.Device(NetworkAsset(id = "r", name = "R", assetType = "MANAGED_SWITCH")), {}, {}, {}, {}, {}, "actions", { null }, {}) }
        compose.onNode(androidx.compose.ui.test.hasText("Edit")).performClick()
        val t = System.currentTimeMillis()
        try { compose.waitForIdle(); println("DEBUG afterEdit idle ok") } catch (e: Throwable) { println("DEBUG afterEdit NOT idle ${System.currentTimeMillis() - t}") }
    }
    @Test fun a() = check("editorRouter") { MonitorRecordDialog(MonitorRecord.Device(NetworkAsset(id = "r", name = "R", assetType = "MIKROTIK_ROUTER")), {}, {}, null, {}, null, "edit", { null }, {}) }
    @Test fun b() = check("editorPole") { MonitorRecordDialog(MonitorRecord.Device(NetworkAsset(id = "p", name = "P", assetType = "POLE")), {}, {}, null, {}, null, "edit") }
    @Test fun c() = check("catalog") { CatalogPicker(AssetType.OLT, null) {} }
    @Test fun d() = check("ports") { PhysicalPorts(emptyList()) {} }
    @Test fun e() = check("login") { DeviceLoginFields(AssetType.OLT, ConnectionMethod.SNMP_V2C, "", {}, "", {}, "", {}, "", {}) }
    @Test fun f() = check("actions") { MonitorRecordDialog(MonitorRecord.Device(NetworkAsset(id = "p", name = "P", assetType = "POLE")), {}, {}, null, {}, null, "actions") }
}
