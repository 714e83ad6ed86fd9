/*
 * Maps a lazy-list index to its item's content type through the given function.
 */
package com.example.ui.screens

        private class CableContentType<T>(
    val contentType: (T) -> Any?,
    val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
