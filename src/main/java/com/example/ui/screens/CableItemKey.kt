/*
 * Maps a lazy-list index to its item's key; the index must be within items.
 */
package com.example.ui.screens

        private class CableItemKey<T>(
    val key: (T) -> Any,
    val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
