package com.example.ui.screens

import com.example.model.NetworkAsset

internal class DeviceItemKey(
    private val key: (Any) -> Any,
    private val items: List<NetworkAsset>
) : (Int) -> Any {
    /**
     * Index must lie within items, else List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
