package com.example.licence

/**
 * The licence-side state of the app.
 *
 * Navigation ([buy]) is data on the state, not a callback, so this stays a plain
 * value object and the screen decides what the button does.
 */
sealed interface LicenceState {
    /** The licence is being checked. */
    data object Checking : LicenceState

    /** A valid licence is installed. */
    data object Licensed : LicenceState

    /** The licence could not be checked without a connection. */
    data object NeedsConnection : LicenceState

    /**
     * No usable licence.
     *
     * [buy] is where the button should go. Null means there is nothing to hang a
     * button on.
     */
    data class NotLicensed(val message: String, val buy: BuyOffer? = null) : LicenceState

    /** A free trial is running until [endsAt]. */
    data class Trial(val endsAt: Long, val buy: BuyOffer?) : LicenceState

    /** A free trial that has run out. */
    data class TrialEnded(val message: String, val buy: BuyOffer?) : LicenceState
}
