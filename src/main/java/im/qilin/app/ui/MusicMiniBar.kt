/*
 * Shows a floating music bar that slides down from the top while MediaPlayerHolder is in music
 * mode with a current track. The bar has previous, play/pause and next controls, the title, an
 * elapsed/total clock and a close button. Closing happens in two steps: the close tap stores the
 * playing id in closingFor, which hides the bar at once. An effect then waits out the slide-out
 * and stops playback only if that same id is still playing. All playback state is read from
 * MediaPlayerHolder, and this composable keeps only the closing marker.
 */
package im.qilin.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.R
import kotlinx.coroutines.delay

/**
 * Used both as the slide duration and as the delay before stopping, so stop lands after the bar
 * has left the screen; keep the two equal.
 */
private const val MusicBarMs = 320
private const val MusicFadeMs = 240
/**
 * Ease-out curve: a fast start with a long settle.
 */
private val MusicEase = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)

/**
 * 悬浮音乐播放条。顶部进场、关闭向上收起。
 */
@Composable
fun MusicMiniBar(modifier: Modifier = Modifier) {
    // With motion off, every duration and the stop delay become 0, so closing stops playback
    // immediately.
    val motionOff = pageMotionOff()
    val cueId = MediaPlayerHolder.playingId
    // Id the user asked to close; while non-null the bar is hidden and the exit animation runs.
    val closingFor = remember { mutableStateOf<String?>(null) }

    val visible =
        MediaPlayerHolder.musicMode &&
            MediaPlayerHolder.playingId != null &&
            closingFor.value == null

    // If a different track starts during the close window, the pending close is dropped, so the
    // bar comes back for the new track and stop is never called for it.
    LaunchedEffect(cueId) {
        if (closingFor.value != null && cueId != closingFor.value) closingFor.value = null
    }

    // 收起动画结束后才真正停播
    LaunchedEffect(closingFor.value) {
        // Keyed on closingFor, so clearing it to null restarts the effect, which then returns at
        // once.
        val id = closingFor.value ?: return@LaunchedEffect
        delay(if (motionOff) 0 else MusicBarMs.toLong())
        // Stops only if the id is still marked and still playing, so a track started during the
        // delay is not cut off.
        if (closingFor.value == id && MediaPlayerHolder.playingId == id) MediaPlayerHolder.stop()
        // Clears the marker so the bar can show again the next time a track plays.
        if (closingFor.value == id) closingFor.value = null
    }

    val slideSpec = tween<IntOffset>(durationMillis = if (motionOff) 0 else MusicBarMs, easing = MusicEase)
    val fadeSpec = tween<Float>(durationMillis = if (motionOff) 0 else MusicFadeMs)

    val playing = cueId
    val queue = MediaPlayerHolder.musicQueue
    // Gives -1 when the playing id is not in the queue, which disables both prev and next.
    val index = queue.indexOfFirst { it.id == playing }
    val hasPrev = index > 0
    // The last item has no next: in a queue of 3, index 1 gives true and index 2 gives false. An
    // empty queue has lastIndex -1, so the range is empty.
    val hasNext = index in 0 until queue.lastIndex

    // A blank title falls back to the generic label.
    val title = MediaPlayerHolder.musicTitle.ifBlank { "音乐" }
    val shownMs = MediaPlayerHolder.positionMs
    // The total is appended only when the duration is known (>0). For example, 65_400 and 200_000
    // give "1:05 / 3:20".
    val clock = musicClock(shownMs) +
        if (MediaPlayerHolder.trackDurationMs > 0) " / ${musicClock(MediaPlayerHolder.trackDurationMs)}" else ""

    // Enter and exit offset by the full negative height, so the bar moves from above its slot and
    // back up, fading as it moves.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically(animationSpec = slideSpec) { -it } +
            fadeIn(animationSpec = fadeSpec),
        exit = slideOutVertically(animationSpec = slideSpec) { -it } +
            fadeOut(animationSpec = fadeSpec),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 8.dp, end = 8.dp, top = 62.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .shadow(
                        elevation = 8.dp,
                        shape = RoundedCornerShape(24.dp),
                        clip = false,
                        ambientColor = Color(0x141C2430),
                        spotColor = Color(0x291C2430),
                    )
                    .background(Color.White, RoundedCornerShape(24.dp))
                    .padding(start = 4.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                MusicHit(enabled = hasPrev, contentDescription = "上一首", onClick = { MediaPlayerHolder.step(-1) }) {
                    Icon(painterResource(R.drawable.ic_music_skip_prev), null, modifier = Modifier.size(18.dp), tint = Color(0xFF222222))
                }
                // Always enabled; the icon and spoken label follow isPlaying.
                MusicHit(enabled = true, contentDescription = if (MediaPlayerHolder.isPlaying) "暂停" else "播放", onClick = { MediaPlayerHolder.toggleCurrent() }) {
                    Icon(
                        painterResource(if (MediaPlayerHolder.isPlaying) R.drawable.ic_music_pause else R.drawable.ic_music_play),
                        null,
                        modifier = Modifier.size(18.dp),
                        tint = Color(0xFF222222),
                    )
                }
                MusicHit(enabled = hasNext, contentDescription = "下一首", onClick = { MediaPlayerHolder.step(1) }) {
                    Icon(painterResource(R.drawable.ic_music_skip_next), null, modifier = Modifier.size(18.dp), tint = Color(0xFF222222))
                }
                Column(
                    modifier = Modifier.weight(1f).padding(horizontal = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        title,
                        color = Color(0xFF222222),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        clock,
                        color = Color(0xFF8D96A3),
                        fontSize = 12.sp,
                        maxLines = 1,
                        style = TextStyle(fontFeatureSettings = "tnum"),
                    )
                }
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .clickable { if (closingFor.value == null) closingFor.value = MediaPlayerHolder.playingId },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(painterResource(R.drawable.ic_nav_close), "关闭播放器", modifier = Modifier.size(18.dp), tint = Color(0xFF8D96A3))
                }
            }
        }
    }
}

/**
 * A 36dp round hit target. When disabled it dims to 35% and drops the click handler, but it keeps
 * its spoken description.
 */
@Composable
private fun MusicHit(enabled: Boolean, contentDescription: String, onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .alpha(if (enabled) 1f else 0.35f)
            .clip(CircleShape)
            .semantics { this.contentDescription = contentDescription }
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) { content() }
}

private fun musicClock(ms: Long): String {
    // Negative values are clamped to 0 and the rest rounded to the nearest second: 59_600 gives
    // 60, shown as "1:00", and 1_499 gives "0:01". Minutes are not folded into hours, so 3_700_000
    // gives "61:40".
    val total = ((ms.coerceAtLeast(0L) + 500L) / 1000L).toInt()
    return "%d:%02d".format(total / 60, total % 60)
}
