package com.example.ui.screens

import com.example.model.NetworkAsset

/** Maps an item index to the content type of the asset at that index. */
internal class DownstreamContentType(
    private val contentType: (NetworkAsset) -> Any?,
    private val items: List<NetworkAsset>,
) : (Int) -> Any? {
    /**
     * The index must be within items. A null result from contentType is passed through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
