/*
 * Bundles the fixed composable pieces of the ops settings screen and one account card. Each entry
 * in the object is a stored lambda whose receiver type matches where it is used: RowScope for
 * button labels, LazyItemScope for lazy list items, and ColumnScope for card content. The About
 * item reads the dark-theme flag to pick the logo and its proportions. AccountPolicyCard stacks
 * the security links above a row of two equal-width policy links.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.example.AccountSecurityLinks
import com.example.AdPrivacyOptions
import com.example.BannerPlacement
import com.example.ProUpgradeAction
import com.example.R
import com.example.SlimAdBanner
import com.example.TrialBuyCard
import com.example.networkManagerName
import com.example.ui.theme.LocalFiberDark

/**
 * Each value is created once with the object and captures no state, so every caller shares the
 * same lambda instance. OpsSettingsScreen places the Pro, trial, ad and About items from here.
 */
internal object OpsSettingsScreenItems {

    /**
     * Draws nothing, so it can fill a composable slot that must be supplied but should stay blank.
     */
    internal val emptyContent: @Composable () -> Unit = {
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so this and the other
     * label values can be passed directly as a button's content.
     */
    internal val signOutLabel: @Composable RowScope.() -> Unit = {
        Text("Sign out")
    }

    /**
     * The LazyItemScope receiver matches the content of a lazy list item, so these values can be
     * handed straight to item { } in a LazyColumn.
     */
    internal val proUpgradeItem: @Composable LazyItemScope.() -> Unit = {
        ProUpgradeAction()
    }

    internal val trialBuyCardItem: @Composable LazyItemScope.() -> Unit = {
        TrialBuyCard()
    }

    /**
     * Used as the body of a card: an icon, then a title with a subtitle below it, all centred
     * vertically with 12dp of padding and spacing.
     */
    internal val backupRestoreCardContent: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ActionGlyph(Icons.Filled.Backup, MaterialTheme.colorScheme.primary)
            Column {
                Text("Backup & Restore", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Encrypted backups in Google Drive",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text("Try again")
    }

    internal val guidedCoreSetupLabel: @Composable RowScope.() -> Unit = {
        Text("Guided core setup")
    }

    internal val loadDemoNetworkLabel: @Composable RowScope.() -> Unit = {
        Text("Load demo network")
    }

    internal val saveRecentReadingsLabel: @Composable RowScope.() -> Unit = {
        Text("Save recent readings on this phone")
    }

    internal val adPrivacyOptionsItem: @Composable LazyItemScope.() -> Unit = {
        AdPrivacyOptions()
    }

    internal val accountPrivacyCardItem: @Composable LazyItemScope.() -> Unit = {
        AccountPrivacyCard()
    }

    /**
     * A Spacer has no size of its own, so the top padding alone makes it 24dp tall and leaves
     * blank space where it sits in the list.
     */
    internal val footerSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.padding(top = 24.dp))
    }

    internal val adBannerItem: @Composable LazyItemScope.() -> Unit = {
        SlimAdBanner(BannerPlacement.OPS)
    }

    internal val aboutItem: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The same flag picks both the drawable and its aspect ratio. With the width fixed at
            // 110dp, the height follows from the ratio: 110 / 4.91 gives about 22.4dp for the
            // light logo.
            val dark = LocalFiberDark.current
            // The light and dark logo artwork have slightly different proportions.
            Image(
                painterResource(if (dark) R.drawable.bengal_stack_logo_white else R.drawable.bengal_stack_logo),
                "Acme Labs",
                Modifier.padding(vertical = 4.dp).width(110.dp).aspectRatio(if (dark) 4.8506947f else 4.9116607f),
            )
            // Joins the network manager name to the version label with a middle-dot separator.
            Text(
                networkManagerName() + " \u00b7 Version 1.2.5-direct",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * The account's policy links: change PIN (for a phone account) and the privacy and
 * account-deletion pages.
 */
@Composable
internal fun AccountPolicyCard() {
    // The column pads only horizontally, so the security links sit flush at the top and the row
    // below adds its own 4dp top and 8dp bottom spacing.
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 12.dp)) {
            AccountSecurityLinks()
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Both links take weight 1f, so they split the row's width equally, with an 8dp
                // gap between them.
                AccountPrivacyLink(
                    R.string.privacy_policy,
                    "https://app-site.example/privacy.html",
                    Modifier.weight(1f),
                    true,
                )
                AccountPrivacyLink(
                    R.string.request_account_deletion,
                    "https://app-site.example/delete-account.html",
                    Modifier.weight(1f),
                    true,
                )
            }
        }
    }
}
