/*
 * Download status of one item: idle, queued, in progress, done with a byte size, or failed.
 */
package com.quarero.growingchristians

sealed interface DownloadState {
    data object None : DownloadState
    data object Queued : DownloadState
    data class Downloading(val progress: Float) : DownloadState
    data class Downloaded(val bytes: Long) : DownloadState
    data object Failed : DownloadState
}
