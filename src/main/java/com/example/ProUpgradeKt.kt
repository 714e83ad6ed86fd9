@file:JvmName("ProUpgradeKt")

package com.example

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.res.stringResource

// No instance unless one is provided.
val LocalProUpgrade: ProvidableCompositionLocal<ProUpgrade?> = staticCompositionLocalOf { null }

// The pro edition's product name.
@Composable
fun networkManagerName(): String = stringResource(R.string.app_name_pro)

// The Pro toolbar button; shows nothing here.
@Composable
fun ProUpgradeAction() {}
