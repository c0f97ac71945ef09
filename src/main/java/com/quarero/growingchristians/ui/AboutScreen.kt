package com.quarero.growingchristians.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quarero.growingchristians.Downloads

/** The About tab: the downloads settings and their manager. */
@Composable
fun AboutScreen(onOpenDownloads: () -> Unit) {
    val d by Downloads.data.collectAsStateWithLifecycle()
    LazyColumn(Modifier.fillMaxSize().background(ScreenBg), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { LargeTitle("About") }
        downloadsSection(d, onOpenDownloads)
    }
}
