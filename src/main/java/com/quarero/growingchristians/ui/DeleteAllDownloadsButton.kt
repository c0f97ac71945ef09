/*
 * Renders a full-width text label, in the Danger color, that works as a button by setting a flag
 * the caller owns.
 */
package com.quarero.growingchristians.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tapping the label asks for confirmation before all downloads are removed.
@Composable
fun DeleteAllDownloadsButton(confirmAll: MutableState<Boolean>) {
    // A tap only sets the caller's state to true and deletes nothing itself. Nothing here sets the
    // flag back. Because padding comes after clickable, the 4 dp vertical padding is part of the
    // tap area.
    Text(
        text = "Delete All Downloads",
        color = Danger,
        fontSize = 17.sp,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { confirmAll.value = true }
            .padding(vertical = 4.dp)
    )
}
