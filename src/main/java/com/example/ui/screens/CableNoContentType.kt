/*
 * A content-type function returning null for every item, so all items share one type.
 */
package com.example.ui.screens

        private object CableNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
