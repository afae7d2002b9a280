/*
 * Describes one app tile: label, subtitle, optional icon with fallback symbol, install and primary
 * flags, click action.
 */
package de.fendabex.tafel.launcher.ui

import android.graphics.drawable.Drawable

data class QuickAppDisplayItem(
    val id: String,
    val label: String,
    val subtitle: String,
    val iconDrawable: Drawable?,
    val fallbackSymbol: String,
    val isInstalled: Boolean,
    val isPrimary: Boolean = false,
    val onClick: () -> Unit
)
