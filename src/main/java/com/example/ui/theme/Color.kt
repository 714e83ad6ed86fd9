/*
 * Defines the app's color theme as fixed dark-mode constants plus composable getters that pick a
 * color when read. Each getter reads LocalFiberDark, a static composition local that defaults to
 * true, so any composable with no provider above it gets the dark palette. Callers switch to light
 * colors by providing false around their content.
 */
package com.example.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// ─── Dark-mode palette ───────────────────────────────────────────────────────
val DarkMidnightBlack          = Color(0xFF26292F)
/**
 * Each value is an opaque ARGB color, since the 0xFF prefix sets full alpha. The getters below
 * return these constants when LocalFiberDark is true.
 */
val DarkMidnightSurface        = Color(0xFF343841)
val DarkMidnightElevated       = Color(0xFF3C414C)
val DarkMidnightHighest        = Color(0xFF444A57)
val DarkMidnightBorder         = Color(0xFF8993A2)
val DarkMidnightBorderSubtle   = Color(0xFF5A6270)
val DarkElectricBlue           = Color(0xFF396CC2)
val DarkElectricBlueBright     = Color(0xFF87BBFF)
val DarkElectricBlueLight      = Color(0xFFA9CAFF)
val DarkElectricBlueMuted      = Color(0xFFC5DCFA)
val DarkElectricBlueContainer  = Color(0xFF2B456B)
val DarkSunsetOrange           = Color(0xFFFFAE87)
val DarkSunsetOrangeLight      = Color(0xFFFFC5A9)
val DarkSunsetOrangeContainer  = Color(0xFF57382C)
val DarkInkPrimary             = Color(0xFFF5F7FA)
val DarkInkSecondary           = Color(0xFFD4D9E1)
val DarkInkMuted               = Color(0xFFB5BFCD)

// ─── Light-mode palette ──────────────────────────────────────────────────────
val LightCanvas          = Color(0xFFF6F8FB)
/**
 * The getters carry their own inline light colors rather than reading these values, so editing
 * this group does not change what the getters return.
 */
val LightSurface         = Color(0xFFFFFFFF)
val LightElevated        = Color(0xFFEDF2F7)
val LightBorder          = Color(0xFFCBD5E1)
val LightInkPrimary      = Color(0xFF0A0F1A)
val LightInkSecondary    = Color(0xFF475569)

/**
 * Because this local is static, reads of it are not tracked one by one. Changing the provided
 * value recomposes the whole subtree under the provider.
 */
val LocalFiberDark: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

// ─── Public color accessors (Composable getters) in alphabetical order ────────
val electricBlue                 @Composable get() = if (LocalFiberDark.current) DarkElectricBlue else Color(0xFF245BCD)
/**
 * Reading LocalFiberDark.current means these getters can only be called from composable code. For
 * example, under CompositionLocalProvider(LocalFiberDark provides false), electricBlueBright
 * returns 0xFF2357B6; with no provider it returns DarkElectricBlueBright.
 */
val electricBlueBright           @Composable get() = if (LocalFiberDark.current) DarkElectricBlueBright else Color(0xFF2357B6)
val electricBlueContainer        @Composable get() = if (LocalFiberDark.current) DarkElectricBlueContainer else Color(0xFFDFEAFF)
val electricBlueLight            @Composable get() = if (LocalFiberDark.current) DarkElectricBlueLight else Color(0xFF204EAA)
val electricBlueMuted            @Composable get() = if (LocalFiberDark.current) DarkElectricBlueMuted else Color(0xFF335D9E)
val inkMuted                     @Composable get() = if (LocalFiberDark.current) DarkInkMuted else Color(0xFF52657F)
val inkPrimary                   @Composable get() = if (LocalFiberDark.current) DarkInkPrimary else Color(0xFF12243A)
val inkSecondary                 @Composable get() = if (LocalFiberDark.current) DarkInkSecondary else Color(0xFF3F536C)
/**
 * The midnight names fit only the dark role: in light mode midnightBlack resolves to the
 * near-white 0xFFF4F7FB.
 */
val midnightBlack                @Composable get() = if (LocalFiberDark.current) DarkMidnightBlack else Color(0xFFF4F7FB)
val midnightBorder               @Composable get() = if (LocalFiberDark.current) DarkMidnightBorder else Color(0xFFB9C8DA)
val midnightBorderSubtle         @Composable get() = if (LocalFiberDark.current) DarkMidnightBorderSubtle else Color(0xFFDCE4EE)
val midnightElevated             @Composable get() = if (LocalFiberDark.current) DarkMidnightElevated else Color(0xFFECF1F8)
val midnightHighest              @Composable get() = if (LocalFiberDark.current) DarkMidnightHighest else Color(0xFFE3EBF5)
val midnightSurface              @Composable get() = if (LocalFiberDark.current) DarkMidnightSurface else Color(0xFFFFFFFF)
val sunsetOrange                 @Composable get() = if (LocalFiberDark.current) DarkSunsetOrange else Color(0xFFA93D13)
val sunsetOrangeContainer        @Composable get() = if (LocalFiberDark.current) DarkSunsetOrangeContainer else Color(0xFFFFE9DB)
val sunsetOrangeLight            @Composable get() = if (LocalFiberDark.current) DarkSunsetOrangeLight else Color(0xFF92320D)
/**
 * Unlike the getters above, both branches here are inline values, with no named dark constant to
 * edit.
 */
val signalGreenLight             @Composable get() = if (LocalFiberDark.current) Color(0xFF86EFAC) else Color(0xFF237345)
