/*
 * Maps a list index to its item's content type by looking it up in items.
 */
package com.example.ui.screens

private class DualListFromPortContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws here.
     */
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
