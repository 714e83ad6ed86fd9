/*
 * Provides ad-related helpers: a composition local that is null unless provided, composables that
 * emit nothing, and a banner index lookup that always returns -1.
 */
@file:JvmName("NetworkAdsKt")

package com.example

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/** Defaults to null when not provided. */
val LocalNetworkAds = staticCompositionLocalOf<NetworkAds?> { null }

@Composable
fun PrepareGuidedSetupAd() = Unit

@Composable
fun SlimAdBanner(@Suppress("UNUSED_PARAMETER") placement: BannerPlacement) = Unit

@Suppress("FunctionOnlyReturningConstant")
fun readOnlyBannerIndex(@Suppress("UNUSED_PARAMETER") size: Int): Int = -1

@Composable
fun AdPrivacyOptions() = Unit
