/*
 * Shared Compose building blocks for the app's screens: a light Material theme built from the
 * palette below, title and back-bar headers, and LazyListScope extensions that lay out items as
 * grouped cards with rounded outer corners, an optional header and footer, and dividers between
 * rows. TalkRow combines HeardMark, DownloadBadge and the date helpers to show one talk's state as
 * read from a Snapshot. ProgressBarRow and the formatting functions turn counts, durations and
 * epoch-millisecond times into display text. Apart from the remembered progress lambda, these
 * composables keep no state; callers pass data and callbacks on each recomposition.
 */
package com.quarero.growingchristians.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quarero.growingchristians.ProgressEntity
import com.quarero.growingchristians.Snapshot
import com.quarero.growingchristians.Talk

import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Palette shared across screens; GrowingTheme feeds several of these into the Material scheme,
 * while other composables use them directly.
 */
val Accent: Color = Color(0xFF2E7D4A)
/**
 * Same RGB as Accent with partial alpha, used as the tinted backing of the times-heard pill in
 * TalkRow.
 */
val AccentSoft: Color = Color(0x1F2E7D4A)
val ScreenBg: Color = Color(0xFFF2F2F7)
val CardBg: Color = Color.White
val Secondary: Color = Color(0xFF8A8A8E)
val Tertiary: Color = Color(0xFFB8B8BC)
val Divider: Color = Color(0xFFE3E3E8)
val Gold: Color = Color(0xFFF5B400)
val Danger: Color = Color(0xFFE5393B)
val Ink: Color = Color(0xFF1C1C1E)

/**
 * Radius applied by rowShape to a group's outer corners only.
 */
private val CardRadius = 22.dp

/**
 * Light-only scheme; primary and secondary both map to Accent, so Material components such as the
 * progress indicator default to the same accent.
 */
@Composable
fun GrowingTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme =
            lightColorScheme(
                primary = Accent,
                onPrimary = Color.White,
                secondary = Accent,
                background = ScreenBg,
                surface = CardBg,
                surfaceVariant = Color(0xFFE5E5EA),
                outline = Divider,
            ),
        content = content,
    )
}

@Composable
fun LargeTitle(text: String) {
    Text(
        text, modifier = Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 8.dp),
        fontSize = 34.sp, fontWeight = FontWeight.Bold,
    )
}

/**
 * Back button, title and trailing slot overlay each other in one Box; the title's 64dp side
 * padding keeps it clear of the 44dp button plus its 8dp inset, and long titles ellipsize on one
 * line.
 */
@Composable
fun BackBar(title: String, onBack: () -> Unit, trailing: @Composable () -> Unit = {}) {
    Box(Modifier.fillMaxWidth().height(56.dp).background(ScreenBg)) {
        IconButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterStart).padding(start = 8.dp).size(44.dp)
                .clip(CircleShape).background(CardBg),
        ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", Modifier.size(22.dp), tint = Accent) }
        Text(
            title, modifier = Modifier.align(Alignment.Center).padding(horizontal = 64.dp),
            fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Box(Modifier.align(Alignment.CenterEnd).padding(end = 8.dp)) { trailing() }
    }
}

@Composable
fun SectionHeader(text: String) {
    // Side padding of 36dp equals group's 16dp outer plus 20dp inner row padding, so header text
    // lines up with row content.
    Text(
        text, color = Secondary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 36.dp, top = 22.dp, end = 36.dp, bottom = 8.dp),
    )
}

@Composable
fun SectionFooter(text: String) {
    // Uses the same 36dp inset as SectionHeader, so footer text aligns with the rows above it.
    Text(
        text, color = Secondary, fontSize = 13.sp, lineHeight = 17.sp,
        modifier = Modifier.padding(start = 36.dp, top = 8.dp, end = 36.dp),
    )
}

// Only the outer corners of a grouped card are rounded.
private fun rowShape(
    index: Int,
    count: Int,
): Shape =
    when {
        // Checked first so a one-row group is rounded on all four corners rather than only the
        // top; for count 3, index 0 gets the top corners, 1 is square and 2 gets the bottom.
        count == 1 -> RoundedCornerShape(CardRadius)
        index == 0 -> RoundedCornerShape(topStart = CardRadius, topEnd = CardRadius)
        index == count - 1 -> RoundedCornerShape(bottomStart = CardRadius, bottomEnd = CardRadius)
        else -> RoundedCornerShape(0.dp)
    }

/**
 * Emits the header as its own lazy item, then one item per element, then the footer. Each row is
 * clipped to its rowShape before background and click handling, so the ripple stays inside the
 * rounded corners.
 */
@OptIn(ExperimentalFoundationApi::class)
fun <T> LazyListScope.group(
    items: List<T>,
    header: String? = null,
    footer: String? = null,
    key: ((T) -> Any)? = null,
    onClick: ((T) -> Unit)? = null,
    onLongClick: ((T) -> Unit)? = null,
    rowPadding: Dp = 12.dp,
    row: @Composable (T) -> Unit,
) {
    if (header != null) {
        item { SectionHeader(header) }
    }
    // items(count) passes only indices, so the caller's key function is wrapped to look up the
    // element; duplicate keys from the caller make the lazy list throw.
    items(count = items.size, key = if (key == null) {
        null
    } else {
        { index: Int -> key(items[index]) }
    }) { index ->
        val item = items[index]
        Column(
            Modifier.padding(horizontal = 16.dp).fillMaxWidth()
                .clip(rowShape(index, items.size)).background(CardBg)
                .then(if (onClick != null) Modifier.combinedClickable(onLongClick = onLongClick?.let { { it(item) } }) { onClick(item) } else Modifier),
        ) {
            Column(Modifier.padding(horizontal = 20.dp, vertical = rowPadding)) { row(item) }
            // Divider after every row except the last, inset 20dp so it starts at the row content
            // edge.
            if (index < items.size - 1) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 20.dp), thickness = 0.5.dp,
                    color = Divider,
                )
            }
        }
    }
    if (footer != null) item { SectionFooter(footer) }
}

/**
 * Each lambda is rendered as its own row, giving a static card with no keys or click handling.
 */
fun LazyListScope.card(
    header: String? = null,
    footer: String? = null,
    rows: List<@Composable () -> Unit>,
) {
    group(rows, header, footer, row = { it() })
}

@Composable
fun HeardMark(
    heard: Boolean,
    inProgress: Boolean,
) {
    // heard wins over inProgress; each branch returns after one 26dp icon, so rows keep the same
    // width whichever state they show.
    if (heard) {
        Icon(Icons.Filled.CheckCircle, "Heard", Modifier.size(26.dp), tint = Accent)
        return
    }
    if (inProgress) {
        Icon(Icons.Filled.Contrast, "Partway", Modifier.size(26.dp), tint = Color(0xFFFF9500))
        return
    }
    Icon(Icons.Outlined.Circle, "Not heard", Modifier.size(26.dp), tint = Tertiary)
}

@Composable
fun ProgressBarRow(
    heard: Int,
    total: Int,
    tall: Boolean = false,
) {
    // Requires a non-zero total, so "0 of 0" stays Accent rather than turning Gold.
    val done = total > 0 && heard == total
    Column {
        LinearProgressIndicator(
            progress = remember<() -> Float>(heard, total) { { if (total > 0) heard.toFloat() / total else 0f } },
            modifier = Modifier.fillMaxWidth().padding(vertical = if (tall) 6.dp else 3.dp)
                .height(if (tall) 10.dp else 5.dp).clip(RoundedCornerShape(50)),
            color = if (done) {
                Gold
            } else {
                Accent
            },
            trackColor = Color(0xFFE5E5EA), strokeCap = StrokeCap.Round,
        )
        // formatCount applies locale grouping, e.g. 1234 shows as "1,234" in English locales.
        Text("${formatCount(heard)} of ${formatCount(total)}", color = Secondary, fontSize = if (tall) 17.sp else 13.sp)
    }
}

@Composable
fun TalkRow(
    talk: Talk,
    snapshot: Snapshot,
    playingSlug: String?,
) {
    // All per-talk state comes from the snapshot; the speaker icon appears only when playingSlug
    // equals this talk's slug.
    val p: ProgressEntity? = snapshot.progress(talk)
    val times = snapshot.timesHeard(talk)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null progress record counts as not in progress.
        HeardMark(heard = snapshot.heard(talk), inProgress = p?.isInProgress() == true)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(talk.passage, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                if (playingSlug == talk.slug) {
                    Spacer(Modifier.width(6.dp)); Icon(
                        Icons.AutoMirrored.Filled.VolumeUp, null, Modifier.size(15.dp), tint = Accent,
                    )
                }
                Spacer(Modifier.width(6.dp))
                DownloadBadge(
                    slug = talk.slug,
                )
            }
            Text(
                talk.title, color = Secondary, fontSize = 15.sp, maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            snapshot.lastListened(talk)?.let {
                Text(
                    "Heard ${shortDate(it)}", color = Tertiary, fontSize = 12.sp,
                )
            }
        }
        // Count pill appears only for more than one listen, e.g. 3 renders "×3".
        if (times > 1) {
            Spacer(Modifier.width(8.dp))
            Text(
                "×$times", modifier = Modifier.clip(RoundedCornerShape(50)).background(AccentSoft)
                    .padding(horizontal = 7.dp, vertical = 2.dp), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
fun EmptyState(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxWidth().padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp)); Text(
            message, color = Secondary, textAlign = TextAlign.Center,
        )
    }
}

/**
 * Builds a formatter for the default locale on every call.
 */
fun formatCount(n: Int): String = NumberFormat.getIntegerInstance().format(n)

fun timeText(ms: Long): String {
    // Negative input clamps to 0 and minutes never roll into hours: 3,725,000 ms gives 3725 s,
    // 3725 / 60 = 62 and 3725 % 60 = 5, so "62:05".
    val s = (ms.coerceAtLeast(0) / 1000).toInt(); return "%d:%02d".format(s / 60, s % 60)
}

/**
 * A getter rather than a stored value, so each call reads the current system zone if it changes
 * while the app runs.
 */
private val zone: ZoneId
    get() = ZoneId.systemDefault()

fun shortDate(ms: Long): String {
    // Localized medium-style date in the device zone, with no time part.
    val fmt = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
    return fmt.format(Instant.ofEpochMilli(ms).atZone(zone))
}

fun longDateTime(ms: Long): String {
    // Fixed pattern; month names and AM/PM still follow the default locale because no Locale is
    // passed.
    val fmt = DateTimeFormatter.ofPattern("MMMM d, yyyy 'at' h:mm a")
    return fmt.format(Instant.ofEpochMilli(ms).atZone(zone))
}
