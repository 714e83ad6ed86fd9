package com.example.licence

/**
 * The Bangladesh phone-number rule, kept in one place so the registration screen
 * and the login screen cannot disagree.
 *
 * What we store is always the canonical international number: `+8801XXXXXXXXX`.
 */
object PhoneNumbers {
    /**
     * Reduces whatever the admin typed to one number shape: everything but digits
     * is dropped, and leading zeros (`0013XXXXXXXX`) or a country code
     * (`8801XXXXXXXXX`) still end up as the canonical value.
     *
     * Returns null when it is not a BD mobile number.
     */
    fun normalise(raw: String): String? {
        // Example: "+880 1712-345678" becomes "8801712345678". Trimming zeros lets "00880…" reach
        // the same value.
        var digits = raw.filter(Char::isDigit).trimStart('0')
        if (digits.startsWith("880")) digits = digits.substring(3)
        // Drops a trunk zero left after the country code, as in "88001712345678".
        digits = digits.trimStart('0')
        return if (digits.matches(Regex("^1\\d{9}$"))) "+880$digits" else null
    }

    // A phone account's uid: this prefix, then the phone number's digits.
    private const val UID_PREFIX = "bsnm_p_"

    /**
     * The phone number a [uid] encodes, or null when the uid does not carry the
     * phone prefix or its digits do not round-trip to a canonical number.
     */
    fun fromUid(uid: String): String? {
        if (!uid.startsWith(UID_PREFIX)) return null
        val minted = normalise(uid.removePrefix(UID_PREFIX)) ?: return null
        // Only "bsnm_p_8801712345678" round-trips. "bsnm_p_01712345678" normalises to the same
        // number but is refused, so each phone has one uid.
        return if ("+" + uid.removePrefix(UID_PREFIX) == minted) minted else null
    }

    /**
     * What the admin sees: `0171XXXXXXX`, the number as they would dial it.
     */
    fun local(phone: String): String =
        if (phone.startsWith("+880")) "0${phone.removePrefix("+880")}" else phone
}
