/*
 * Supplies a key function that yields null for any item.
 */
package com.example.ui.screens

private object DualListThirdDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
