/*
 * Provides the pieces the add-friend search list is built from: a centered hint, a row that fires
 * actions when dragged sideways, a leading/title/trailing row layout with its text styles, a
 * top-corner clip, and a suspend helper that sends a friend request. Drag position is local to
 * each tile and resets on every release. The request helper talks to the repository first and only
 * then to the XMPP session. It turns the result into null or an error message for the caller to
 * show.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.DirectoryHit
import im.qilin.app.data.FriendAddResult
import im.qilin.xmpp.XmppSession
import kotlin.math.roundToInt

// Row parts of the add-friend search page: hints, the swipe tile and the plain row layout.

/** Centered grey hint under the search field (empty query, searching, no result, loading). */
@Composable
internal fun SearchHint(text: String) {
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 14.dp),
        color = WebColors.hint,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp,
    )
}

/**
 * A row that can be pulled sideways: pulling from the start edge (to the right) past the
 * threshold calls [onPullStart], pulling to the left calls [onPullEnd]. The row springs back
 * after release. A divider inset by [dividerInset] sits below it.
 */
@Composable
internal fun PullActionTile(
    enabledStart: Boolean,
    enabledEnd: Boolean,
    onPullStart: () -> Unit,
    onPullEnd: () -> Unit,
    dividerInset: Dp,
    rowModifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The trigger distance is 72dp in pixels. At density 2.0 that is 144px, and the drag is
    // clamped to 1.5 times it, here ±216px.
    val thresholdPx = with(LocalDensity.current) { 72.dp.toPx() }
    // drag follows the finger exactly, while shown animates toward it. Setting drag to 0 on
    // release therefore makes the row slide back instead of jumping.
    var drag by remember { mutableFloatStateOf(0f) }
    val shown by animateFloatAsState(drag, label = "pull")
    Column(Modifier.fillMaxWidth()) {
        // On release, drag is reset before any callback runs, so the row always springs back. With
        // a 144px threshold, a release at 150px calls onPullStart and one at −150px calls
        // onPullEnd; anything strictly between −144px and 144px calls neither.
        Box(
            Modifier
                .fillMaxWidth()
                .then(rowModifier)
                .draggable(
                    orientation = Orientation.Horizontal,
                    state = rememberDraggableState { delta ->
                        val next = drag + delta
                        // A side that is not enabled does not move.
                        drag = when {
                            // A pull toward a disabled side snaps to 0 rather than stopping at the
                            // edge. With only the end side enabled, drag −10 followed by +30 gives
                            // next 20, so drag becomes 0.
                            next > 0f && !enabledStart -> 0f
                            next < 0f && !enabledEnd -> 0f
                            else -> next.coerceIn(-thresholdPx * 1.5f, thresholdPx * 1.5f)
                        }
                    },
                    onDragStopped = {
                        val pulled = drag
                        drag = 0f
                        if (pulled >= thresholdPx) onPullStart()
                        else if (pulled <= -thresholdPx) onPullEnd()
                    },
                ),
        ) {
            // The offset lambda reads shown during placement, so each animation frame moves the
            // content without recomposing it. The value is rounded to whole pixels.
            Box(Modifier.offset { IntOffset(shown.roundToInt(), 0) }) { content() }
        }
        Box(
            Modifier
                .padding(start = dividerInset)
                .fillMaxWidth()
                .height(1.dp)
                .background(WebColors.rowLine)
        )
    }
}

/** Avatar, title and subtitle column, and an optional trailing slot, in one row. */
@Composable
internal fun BaseRow(
    leading: @Composable () -> Unit,
    title: @Composable () -> Unit,
    subtitle: @Composable () -> Unit = {},
    trailing: @Composable () -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 9.dp, end = 10.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after leading and trailing, so the
        // trailing slot stays at the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            title()
            subtitle()
        }
        trailing()
    }
}

/** Bold one-line row title. */
@Composable
internal fun RowTitle(text: String) {
    Text(text, color = WebColors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp, maxLines = 1)
}

/** Grey one-line caption under a row title. */
@Composable
internal fun CaptionText(text: String) {
    Text(text, color = WebColors.hint, fontSize = 14.sp, lineHeight = 18.sp, maxLines = 1)
}

/** Rounds only the top corners, for the first row of a card. */
internal fun Modifier.radiusTop(): Modifier = clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))

/**
 * Sends a friend request for [hit] by its email and tells the session about the outcome.
 * Returns null when the peer is now a friend or has been asked, else the message to show.
 */
internal suspend fun addFriendFast(
    appContext: Context,
    repository: AccountRepository,
    xmpp: () -> XmppSession?,
    token: String?,
    hit: DirectoryHit,
): String? {
    // The request goes out by email. The session is fetched through xmpp() in each branch; when it
    // returns null, the server request still counts and null is returned.
    return when (val result = repository.requestFriend(hit.email)) {
        is FriendAddResult.Accepted -> {
            // An accepted request is confirmed to the session with the peer's jid and name.
            xmpp()?.confirmFriend(result.peerJid, result.name)
            null
        }
        is FriendAddResult.Pending -> {
            // A pending request only sends a subscribe signal for the peer.
            xmpp()?.signalSubscribe(result.peerJid)
            null
        }
        // An "already" failure means the two are friends already.
        is FriendAddResult.Failure -> if (result.already) null else result.message
    }
}
