/*
 * A function object that returns null as the key for every item.
 */
package com.example.ui.screens

private object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
