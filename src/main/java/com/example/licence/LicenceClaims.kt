package com.example.licence

/**
 * What a licence token says. A token only counts if [purpose] is exactly
 * ``app-account``, [appKey] is this app, the account is this phone number (or,
 * when the token has no phone, that email), and [status] with its dates still
 * allows use: an active token until [expiresAt] plus the [graceDays] window, a
 * trial token until the earlier of [expiresAt] and [trialEndsAt].
 *
 * [phone] is empty on tokens that carry only an email.
 *
 * [trialEndsAt] is the end of the trial, ``0`` when the token does not carry one.
 */
data class LicenceClaims(
    val purpose: String,
    val appKey: String,
    val email: String,
    val status: String,
    val issuedAt: Long,
    val expiresAt: Long,
    val graceDays: Int,
    val phone: String = "",
    val trialEndsAt: Long = 0L,
) {
    /** True when the token's status is "trial". */
    val isTrial: Boolean get() = status == "trial"
}
