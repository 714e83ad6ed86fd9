package com.example.ui.screens

/** Default content type for the upstream chip items: none. */
internal object UpstreamNoContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item and always returns null for every upstream chip.
     */
    override fun invoke(item: Any?): Nothing? = null
}
