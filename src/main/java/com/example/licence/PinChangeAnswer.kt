package com.example.licence

/** The server's answer to a PIN change. */
data class PinChangeAnswer(
    val changed: Boolean,
    val message: String,
)
