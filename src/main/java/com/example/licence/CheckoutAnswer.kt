package com.example.licence

/** What the checkout request answered: the payment link, or the sentence that says why there is none. */
data class CheckoutAnswer(val url: String?, val message: String)
