/*
 * Defines the app's four navigation tabs, each pairing a route string with a display label and a
 * Material icon.
 */
package com.quarero.growingchristians

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val route: String, val label: String, val icon: ImageVector) {
    /**
     * The auto-mirrored icon flips in right-to-left layouts; the other icons are not mirrored.
     */
    TALKS("talks", "Talks", Icons.AutoMirrored.Filled.FormatListBulleted),
    PROGRESS("progress", "Progress", Icons.Filled.BarChart),
    HISTORY("history", "History", Icons.Filled.Schedule),
    ABOUT("about", "About", Icons.Filled.Info),
}
