package com.example.ui.screens

// Default for lazy list items: every item maps to null.
private object NullItemKey : (Any?) -> Any? {
    /**
     * The item is never read; every argument, including null, gives null.
     */
    override fun invoke(item: Any?): Any? = null
}
