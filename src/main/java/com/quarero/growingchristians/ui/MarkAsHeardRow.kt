/*
 * Builds a full-width tappable row with a check icon and a "Mark as Heard…" label. Tapping
 * anywhere on it only sets the passed showDatePicker flag to true. The row never resets that flag,
 * so clearing it is left to whoever holds the state.
 */
package com.quarero.growingchristians.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Returns a composable lambda instead of emitting UI itself, so nothing is drawn until the caller
 * invokes the result inside a composition.
 */
private fun markAsHeardRow(
    showDatePicker: MutableState<Boolean>,
): @Composable () -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { showDatePicker.value = true },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With a null content description, accessibility services skip the icon, and the label
        // text carries the meaning.
        Icon(Icons.Outlined.CheckCircle, null, tint = Accent)
        Spacer(Modifier.width(12.dp))
        Text("Mark as Heard…", fontSize = 17.sp, color = Accent)
    }
}
