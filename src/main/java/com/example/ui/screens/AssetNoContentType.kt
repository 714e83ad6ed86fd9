package com.example.ui.screens

/** Default content type for the asset list items: none. */
internal object AssetNoContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item and always returns null for every asset list item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
