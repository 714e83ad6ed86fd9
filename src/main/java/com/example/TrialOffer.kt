/*
 * Groups the trial's end, current seconds, optional buy offer, buying flag, message and buy
 * callback.
 */
package com.example

import com.example.licence.BuyOffer

data class TrialOffer(val endsAt: Long, val buy: BuyOffer?, val nowSeconds: Long, val buying: Boolean, val message: String?, val onBuy: () -> Unit)
