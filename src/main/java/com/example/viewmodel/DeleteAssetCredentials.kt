/*
 * Deletes an asset's vault credentials, ignoring any failure, then returns the remaining
 * stored-device count.
 */
package com.example.viewmodel

internal suspend fun FiberOpsViewModel.deleteAssetCredentials(assetId: String): Int {
    runCatching { credentialVault.deleteCredentials(assetId) }
    return credentialVault.storedDeviceCount()
}
