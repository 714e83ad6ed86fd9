package com.example.ui.screens

/** Default content type for list items: none. */
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item and always returns null, so no item gets a distinct content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
