/*
 * Holds one immutable snapshot of downloads and maps a slug to its DownloadState, with the head of
 * the queue treated as the active download.
 */
package com.quarero.growingchristians

// ── Download state ──────────────────────────────────────────────────────────────

data class DownloadsData(
    val files: Map<String, Long> = emptyMap(),          // finished slug -> size
    val queue: List<String> = emptyList(),              // head is active
    val progress: Float = 0f,                           // fraction of current episode
    val failed: Set<String> = emptySet(),
    val autoRemove: Boolean = true,
) {
    val totalBytes: Long get() = files.values.sum()

    /**
     * Order decides ties: a finished slug reads Downloaded even if it is also queued, and a failed
     * slug that is back in the queue reads Queued or Downloading.
     */
    fun state(slug: String): DownloadState = when {
        slug in files -> DownloadState.Downloaded(files.getValue(slug))
        queue.firstOrNull() == slug -> DownloadState.Downloading(progress)
        slug in queue -> DownloadState.Queued
        slug in failed -> DownloadState.Failed
        else -> DownloadState.None
    }
}
