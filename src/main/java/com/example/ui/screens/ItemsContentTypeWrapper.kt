/*
 * Adapts a per-item content-type lambda into an index-based lookup over a fixed list.
 */
package com.example.ui.screens

internal class ItemsContentTypeWrapper<T : Any>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
