package com.example.licence

/**
 * The outcome of asking the licence server to check a code.
 *
 * Kept as an explicit sealed type so callers can react to each case.
 */
sealed interface ServerAnswer {

    /** The code is valid; [token] is the proof returned by the server. */
    data class Licensed(val token: String, val buy: BuyOffer? = null) : ServerAnswer

    /** The code was not honoured; [reason] says why and [message] is for the user. */
    data class Refused(
        val reason: String,
        val message: String,
        val buy: BuyOffer? = null,
    ) : ServerAnswer

    /** The session sent with the request was rejected. */
    data object SessionRejected : ServerAnswer

    /** The server could not be reached. */
    data object Unreachable : ServerAnswer
}
