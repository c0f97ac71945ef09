/*
 * Shows one tappable link row that opens the talk's web page. A tap anywhere across the full-width
 * row passes the page address to Android as a view intent, and the system picks the app that
 * displays it.
 */
package com.quarero.growingchristians.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarero.growingchristians.Talk

@Composable
fun StudyNotesRow(context: Context, talk: Talk) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier.fillMaxWidth().clickable {
            // Uri.parse does not validate its input, so pageUrl is handed on exactly as the talk
            // stores it.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(talk.pageUrl)))
        }) {

        // The icon has no content description because the text beside it already names the action.
        Icon(Icons.Outlined.Language, contentDescription = null, tint = Accent)

        Spacer(Modifier.width(12.dp))

        Text("Study Notes & Printed Version", fontSize = 17.sp, color = Accent)
    }
}
