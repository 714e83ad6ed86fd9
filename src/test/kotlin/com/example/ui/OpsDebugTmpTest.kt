package com.example.ui

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.domain.GuidedTopology
import com.example.model.AssetType
import com.example.model.ConnectionMethod
import com.example.ui.screens.CatalogPicker
import com.example.ui.screens.DeviceLoginFields
import com.example.ui.screens.GuidedCoreSetup
import com.example.ui.screens.PhysicalPorts
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class OpsDebugTmpTest {
    val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private fun probe(name: String, content: @androidx.compose.runtime.Composable () -> Unit) {
        compose.setContent { content() }
        val r = runCatching { compose.waitForIdle() }
        System.out.println("DEBUGPROBE $name -> ${r.exceptionOrNull()?.javaClass?.simpleName ?: "idle"}")
    }

    @Test fun f_shellCore() {
        com.example.standin.AndroidKeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val vault = com.example.security.DeviceCredentialVault(app)
        val vm = com.example.viewmodel.FiberOpsViewModel(com.example.data.remote.FirestoreTopologyRepository(app, "u1"), vault, com.example.telemetry.DevicePollingEngine(vault), "u1", "u1", com.example.telemetry.LiveIssueStore(app, "u1"), app)
        compose.setContent {
            val ui = vm.uiState.collectAsState().value
            GuidedCoreSetup(ui.pops.firstOrNull()?.id ?: "pop_main", ui.assets, ui.connections, {}, { _: GuidedTopology -> Result.success(Unit) }, {}, {})
        }
        val r = runCatching { compose.waitForIdle() }
        System.out.println("DEBUGPROBE shellCore -> ${r.exceptionOrNull()?.javaClass?.simpleName ?: "idle"}")
    }
    @Test fun a_login() = probe("login") { DeviceLoginFields(AssetType.MIKROTIK_ROUTER, ConnectionMethod.ROUTEROS_API, "", {}, "", {}, "", {}, "", {}) }
    @Test fun b_catalog() = probe("catalog") { CatalogPicker(AssetType.MIKROTIK_ROUTER, null) {} }
    @Test fun c_ports() = probe("ports") { PhysicalPorts(emptyList()) {} }
    @Test fun d_core() = probe("core") { GuidedCoreSetup("pop_main", emptyList(), emptyList(), {}, { _: GuidedTopology -> Result.success(Unit) }, {}, {}) }
    @Test fun e_dialogLogin() = probe("dialogLogin") { AlertDialog(onDismissRequest = {}, confirmButton = { Text("x") }, text = { DeviceLoginFields(AssetType.MIKROTIK_ROUTER, ConnectionMethod.ROUTEROS_API, "", {}, "", {}, "", {}, "", {}) }) }
}
