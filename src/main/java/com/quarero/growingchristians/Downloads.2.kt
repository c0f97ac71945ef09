package com.quarero.growingchristians

// ── Format ──────────────────────────────────────────────────────────────────────

fun byteText(bytes: Long): String = when {
    // Decimal units; under 1 MB rounds up, so 1 byte shows 1 KB.
    bytes >= 1_000_000_000 -> "%.2f GB".format(bytes / 1e9)
    bytes >= 1_000_000 -> "%.1f MB".format(bytes / 1e6)
    else -> "${(bytes + 999) / 1000} KB"
}
