/*
 * Top-level composable lambdas that supply the guided setup screens with button contents, section
 * headings, a fiber color swatch and an OLT glyph. Values typed as RowScope extensions fit the
 * content slot of Material3 buttons, where children are laid out in a row. The headings pass an
 * icon and a title to GuidedHeading.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material.icons.filled.DeviceHub
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.domain.OltDriver
import com.example.model.AssetType
import com.example.model.Tia598FiberColors
import com.example.ui.components.FiberColorSwatch
import com.example.ui.components.assetAccentColor
import com.example.ui.components.assetIcon
import com.example.ui.theme.LocalFiberDark

/**
 * Cached `@Composable` lambdas used by the guided designer screens: button labels,
 * section headings, the fiber color swatch and the OLT glyph.
 */
internal val continueButton: @Composable RowScope.() -> Unit = { Text("Continue") }
/**
 * Shows the same text as cancelSecondaryButton, but each is its own lambda value.
 */
internal val cancelTextButton: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * Takes no receiver, so it fits any plain composable slot, not only button content.
 */
internal val setUpCoreDevicesHeading: @Composable () -> Unit = {
    GuidedHeading(Icons.Filled.DeviceHub, "Set up core devices")
}
internal val connectCoreDevicesHeading: @Composable () -> Unit = {
    GuidedHeading(Icons.Filled.Cable, "Connect the core devices")
}

/**
 * The icon has no content description because the Text beside it already names the action. The 8
 * dp spacer keeps the icon apart from the label in the button's row.
 */
internal val addLinkOutlinedButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Cable, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Add link")
}

internal val removeTextButton: @Composable RowScope.() -> Unit = { Text("Remove") }
internal val clearPortSelectionButton: @Composable RowScope.() -> Unit = { Text("Clear port selection") }
internal val cancelSecondaryButton: @Composable RowScope.() -> Unit = { Text("Cancel") }
/**
 * Same label as continueButton, kept as a separate value.
 */
internal val continueSetupButton: @Composable RowScope.() -> Unit = { Text("Continue") }
internal val cancelSetupButton: @Composable RowScope.() -> Unit = { Text("Cancel setup") }
internal val doneButton: @Composable RowScope.() -> Unit = { Text("Done") }
internal val refreshOnuListButton: @Composable RowScope.() -> Unit = { Text("Refresh ONU list") }
/**
 * The String parameter is a color name. colorHexForCore looks up its hex value for core index 1,
 * and the result is wrapped in a Compose Color for the swatch.
 */
internal val fiberColorSwatch: @Composable (String) -> Unit = { colorName ->
    FiberColorSwatch(color = Color(Tia598FiberColors.colorHexForCore(1, colorName)))
}
/**
 * Text-only label, like the other RowScope button contents.
 */
internal val backButton: @Composable RowScope.() -> Unit = { Text("Back") }

/** Glyph for an OLT driver entry: the OLT asset icon in its accent color. */
internal val oltActionGlyph: @Composable (OltDriver) -> Unit = {
    ActionGlyph(assetIcon(AssetType.OLT), assetAccentColor(AssetType.OLT, LocalFiberDark.current), 24)
}
