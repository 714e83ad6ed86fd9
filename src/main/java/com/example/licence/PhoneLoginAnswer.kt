package com.example.licence

/**
 * What the licence server said about a phone login: a refused login is data for
 * the screen, not an error to throw.
 */
sealed interface PhoneLoginAnswer {
    /**
     * The sign-in token for this phone number.
     *
     * @param firebaseToken a Firebase Auth custom token.
     */
    data class Session(val firebaseToken: String) : PhoneLoginAnswer

    /**
     * The wording to show next to the phone field.
     */
    data class Problem(val message: String) : PhoneLoginAnswer
}
