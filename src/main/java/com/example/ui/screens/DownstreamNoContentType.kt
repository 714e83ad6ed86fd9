package com.example.ui.screens

/** Default content type for the downstream chip items: none. */
internal object DownstreamNoContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item and always returns null for every downstream chip.
     */
    override fun invoke(item: Any?): Nothing? = null
}
