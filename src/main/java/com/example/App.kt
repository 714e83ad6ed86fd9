package com.example

/** App-wide texts read by the screens. */
object App {
    object Strings {
        /** Title of the add-link (dual-list connection) dialog. */
        const val ADD_DUAL_CONNECTION = "Add connection"
    }
}
