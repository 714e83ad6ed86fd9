/*
 * Adapts a per-item content-type lambda to index lookups over a list of network assets.
 */
package com.example.ui.screens

import com.example.model.NetworkAsset

internal class DeviceContentType(
    private val contentType: (Any) -> Any,
    private val items: List<NetworkAsset>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
