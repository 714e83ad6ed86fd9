/*
 * A function object that returns null as the content type for every item.
 */
package com.example.ui.screens

private object ItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
