package com.example.ui.screens

// Default for lazy list items: every item maps to null.
private object NullItemKeyAlt : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null result.
     */
    override fun invoke(item: Any?): Any? = null
}
