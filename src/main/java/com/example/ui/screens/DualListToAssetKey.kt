/*
 * Wraps a per-item key function so it takes an index into items.
 */
package com.example.ui.screens

private class DualListToAssetKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
