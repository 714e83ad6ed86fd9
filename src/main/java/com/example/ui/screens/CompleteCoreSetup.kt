/*
 * Saves every asset and link collected so far as one guided topology. Only after a successful save
 * does it pass each stored login to onSaveCredentials, notify ads if present, and call onComplete.
 * A failure leaves the logins unsaved and sets error instead.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.NetworkAds
import com.example.domain.GuidedTopology
import com.example.model.NetworkAsset
import com.example.model.PortConnection
import com.example.security.DeviceCredentials

internal suspend fun completeCoreSetup(
    onSave: suspend (GuidedTopology) -> Result<Unit>,
    assets: MutableState<List<NetworkAsset>>,
    links: MutableState<List<PortConnection>>,
    saving: MutableState<Boolean>,
    onSaveCredentials: (DeviceCredentials) -> Unit,
    ads: NetworkAds?,
    onComplete: () -> Unit,
    logins: MutableState<List<DeviceCredentials>>,
    error: MutableState<String?>,
) {
    val result = onSave(GuidedTopology(assets.value, links.value))
    // Reset on both outcomes, before either branch runs.
    saving.value = false
    if (result.isSuccess) {
        logins.value.forEach(onSaveCredentials)
        ads?.guidedSetupCompleted()
        onComplete()
    }
    result.exceptionOrNull()?.let { error.value = guidedSaveError(it) }
}
