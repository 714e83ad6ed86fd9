package com.example.licence

import org.json.JSONObject

/**
 * Reads the server's answer to the phone sign-in.
 *
 * One fact, one sentence:
 * an "ok" answer with a token -> [PhoneLoginAnswer.Session] with the token; anything else ->
 * [PhoneLoginAnswer.Problem] with the message the server sent or, when there is none, a plain
 * sentence chosen by the HTTP status.
 */
fun readPhoneLoginAnswer(httpStatus: Int, body: String?): PhoneLoginAnswer {
    val json = body?.let { runCatching { JSONObject(it) }.getOrNull() }
    val token = json?.optString("firebase_token").orEmpty()
    if (httpStatus == 200 && json != null && json.optBoolean("ok", false) && token.isNotBlank()) {
        return PhoneLoginAnswer.Session(token)
    }
    val message = json?.optString("message").orEmpty()
    if (message.isNotBlank()) return PhoneLoginAnswer.Problem(message)
    return PhoneLoginAnswer.Problem(
        when (httpStatus) {
            401 -> "The mobile number or PIN is wrong."
            423 -> "Too many wrong PINs. Try again later, or use \"Forgot PIN\"."
            429 -> "Too many tries. Wait a minute and try again."
            else -> "Harbor Apps could not be reached. Check your internet connection and try again."
        },
    )
}

/**
 * Reads the server's answer to the PIN change.
 *
 * One fact, one sentence: the PIN is changed -> [PinChangeAnswer.ok]; anything else -> the message the server
 * sent when there is one, otherwise a plain sentence chosen by the HTTP status.
 */
fun readPinChangeAnswer(httpStatus: Int, body: String?): PinChangeAnswer {
    val json = body?.let { runCatching { JSONObject(it) }.getOrNull() }
    val message = json?.optString("message").orEmpty()
    if (httpStatus == 200 && json != null && json.optBoolean("ok", false)) {
        return PinChangeAnswer(true, message.ifBlank { "Your PIN has been changed." })
    }
    return PinChangeAnswer(
        false,
        message.ifBlank {
            when (httpStatus) {
                401 -> "The current PIN is wrong."
                429 -> "Too many tries. Wait a minute and try again."
                423 -> "Too many wrong PINs. Try again later."
                422 -> "Choose 6 digits that are not all the same or in a row (like 123456), and not your current PIN."
                else -> "Harbor Apps could not be reached. Check your internet connection and try again."
            }
        },
    )
}

/**
 * Reads the server answer.
 *
 * One fact, one sentence: anything that does not say "valid + token" is never a licence.
 * 401 on the check call means the buyer's session was rejected, which is its own answer.
 */
fun readServerAnswer(httpStatus: Int, body: String?): ServerAnswer {
    if (httpStatus == 401) return ServerAnswer.SessionRejected
    if (httpStatus != 200 || body.isNullOrBlank()) return ServerAnswer.Unreachable

    val json = runCatching { JSONObject(body) }.getOrNull() ?: return ServerAnswer.Unreachable
    // The buy offer is read for every answer, licensed or refused.
    val buy = BuyOffer.from(json.optJSONObject("buy"))
    return if (json.optBoolean("valid", false)) {
        val token = json.optString("token").ifBlank { null } ?: return ServerAnswer.Unreachable
        ServerAnswer.Licensed(token, buy)
    } else {
        val reason = json.optString("reason", "not_licensed")
        val message = json.optString("message").ifBlank { "No licence was bought with this email." }
        ServerAnswer.Refused(reason, message, buy)
    }
}

/**
 * Reads the server's answer to the checkout request.
 *
 * One fact, one sentence:
 * an HTTPS payment link came back -> [CheckoutAnswer.url]; anything else -> [CheckoutAnswer.message],
 * the message the server sent when there is one, otherwise a plain sentence chosen by the HTTP status.
 */
fun readCheckoutAnswer(httpStatus: Int, body: String?): CheckoutAnswer {
    val json = body?.let { runCatching { JSONObject(it) }.getOrNull() }
    val url = json?.optString("url").orEmpty()
    if (httpStatus == 200 && json != null && json.optBoolean("ok", false) && url.startsWith("https://")) {
        return CheckoutAnswer(url, "")
    }
    val message = json?.optString("message").orEmpty()
    if (message.isNotBlank()) return CheckoutAnswer(null, message)
    return CheckoutAnswer(
        null,
        if (httpStatus == 401) "Sign in again, then tap Buy." else "The payment page could not be opened. Check your internet connection and try again.",
    )
}
