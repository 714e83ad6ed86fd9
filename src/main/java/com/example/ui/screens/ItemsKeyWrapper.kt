package com.example.ui.screens

// Maps a lazy-list index to the key of the item at that position.
internal class ItemsKeyWrapper<T : Any>(
    private val key: (item: T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Throws if index is outside items; keys returned must be unique within the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
