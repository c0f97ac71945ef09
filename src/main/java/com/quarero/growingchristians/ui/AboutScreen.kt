/*
 * Shows the About tab as one scrolling list: a downloads section fed by the Downloads data flow,
 * then a backup card. Export runs Backup.export in a coroutine, wraps the file in a content URI
 * through FileProvider and offers it through the system share chooser. Import opens the system
 * document picker for JSON files and hands the chosen URI to Backup.import, whose returned text
 * becomes the card's last row. That message lives only in remembered composition state, so it is
 * gone once the screen leaves composition.
 */
package com.quarero.growingchristians.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quarero.growingchristians.Backup
import com.quarero.growingchristians.Downloads
import kotlinx.coroutines.launch

/** The About tab: the downloads settings and their manager, and the backup. */
@Composable
fun AboutScreen(onOpenDownloads: () -> Unit) {
    // Collects only while the lifecycle is at least started, and recomposes the downloads section
    // whenever the data changes.
    val d by Downloads.data.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The text Backup.import returns: how much came in, or why nothing did.
    var imported by remember { mutableStateOf<String?>(null) }
    // A null uri means the picker was dismissed, so nothing runs and any earlier message stays.
    // The import runs in the composition's scope and is cancelled if the screen leaves composition
    // first.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { imported = Backup.import(context, uri) }
    }
    LazyColumn(Modifier.fillMaxSize().background(ScreenBg), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { LargeTitle("About") }
        downloadsSection(d, onOpenDownloads)
        // Rows go through listOfNotNull, so before any import has returned there are two rows and
        // no empty third one.
        card(
            "Backup",
            "Export saves your listens, notes, positions and rounds to a file you can keep or send. " +
                "Import merges such a file into this device; nothing here is removed.",
            rows = listOfNotNull(
                {
                    Text("Export Backup", Modifier.fillMaxWidth().clickable {
                        scope.launch {
                            // The authority must match a FileProvider declared for the app, or
                            // getUriForFile throws instead of returning a content URI.
                            val uri = FileProvider.getUriForFile(context, "com.quarero.growingchristians.files", Backup.export(context))
                            // The read grant lets whichever app receives the share open the
                            // content URI, which points into this app's private files.
                            val send = Intent(Intent.ACTION_SEND).setType("application/json")
                                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            // The chooser wraps the send intent, so the user picks a target every
                            // time.
                            context.startActivity(Intent.createChooser(send, "Export Backup"))
                        }
                    }, fontSize = 17.sp, color = Accent)
                },
                { Text("Import Backup", Modifier.fillMaxWidth().clickable { pick.launch(arrayOf("application/json")) }, fontSize = 17.sp, color = Accent) },
                imported?.let { { Text(it, fontSize = 15.sp, color = Secondary) } },
            ),
        )
    }
}
