package com.example.ui.screens

import com.example.model.NetworkAsset

/** Maps an item index to the key of the asset at that index. */
internal class AssetItemKey(
    private val key: (NetworkAsset) -> Any,
    private val items: List<NetworkAsset>,
) : (Int) -> Any {
    /**
     * The index must be within items. The key is whatever the key function gives for that asset.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
