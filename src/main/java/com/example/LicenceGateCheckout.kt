package com.example

import androidx.compose.runtime.MutableState
import com.example.licence.CheckoutAnswer
import com.example.licence.LicenceKeeper
import com.google.firebase.auth.FirebaseUser

/**
 * Checkout started from the licence gate's buy button. Once [LicenceKeeper.checkout]
 * answers, buying ends and either the payment page URL or the answer's message is set.
 */
internal suspend fun licenceGateCheckout(
    keeper: LicenceKeeper,
    current: FirebaseUser,
    buying: MutableState<Boolean>,
    paymentUrl: MutableState<String?>,
    buyMessage: MutableState<String?>,
) {
    val answer: CheckoutAnswer = keeper.checkout(current)
    // Buying is cleared only after checkout answers, whichever result comes back.
    buying.value = false
    // A URL takes priority; otherwise the message is set, even when it is null.
    if (answer.url != null) {
        paymentUrl.value = answer.url
    } else {
        buyMessage.value = answer.message
    }
}
