package im.qilin.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.data.FriendRequestDto
import im.qilin.app.data.FriendRequestsRepository
import im.qilin.xmpp.XmppSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

@Composable
fun FriendRequestsScreen(
  repo: FriendRequestsRepository,
  xmpp: () -> XmppSession?,
  token: String?,
  onBack: () -> Unit,
  onOpenPeer: (FriendRequestDto) -> Unit = {},
  signals: SharedFlow<Unit>? = null,
  onChanged: () -> Unit = {},
) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  val incoming = remember { mutableStateOf<List<FriendRequestDto>>(emptyList()) }
  val outgoing = remember { mutableStateOf<List<FriendRequestDto>>(emptyList()) }
  val incomingHasMore = remember { mutableStateOf(false) }
  val outgoingHasMore = remember { mutableStateOf(false) }
  val loadingMore = remember { mutableStateOf(false) }
  val busyId = remember { mutableStateOf("") }
  val busyAction = remember { mutableStateOf("") }
  val scrollState = rememberScrollState()
  // Converts the 80 dp trigger distance to pixels for the current density to compare with scroll
  // offsets.
  val loadMoreDistancePx = with(LocalDensity.current) { 80.dp.toPx() }

  LaunchedEffect(Unit) { reload(repo, incoming, outgoing, incomingHasMore, outgoingHasMore) }
  LaunchedEffect(signals) {
    // Every signal reloads both lists from scratch.
    signals?.collect { reload(repo, incoming, outgoing, incomingHasMore, outgoingHasMore) }
  }

  // Loads further pages as the list nears its end, until neither list has more or a page comes back empty.
  LaunchedEffect(incomingHasMore.value, outgoingHasMore.value) {
    if (!incomingHasMore.value && !outgoingHasMore.value) return@LaunchedEffect
    var incomingCursor = incoming.value
    var outgoingCursor = outgoing.value
    var incomingMore = incomingHasMore.value
    var outgoingMore = outgoingHasMore.value
    while (true) {
      if (!incomingMore && !outgoingMore) break
      // Waits one frame so the scroll bounds reflect the rows just added before measuring.
      withFrameNanos { }
      // A non-positive maxValue means the content does not fill the viewport, so the next page
      // loads without any scrolling.
      val nearEnd = scrollState.maxValue - scrollState.value <= loadMoreDistancePx || scrollState.maxValue <= 0
      // Wait until the user has scrolled close enough to the end.
      if (!nearEnd) {
        snapshotFlow { scrollState.maxValue - scrollState.value }.first { it <= loadMoreDistancePx }
      }
      loadingMore.value = true
      val page =
        withContext(Dispatchers.IO) {
          loadPage(repo, incomingMore, incomingCursor, outgoingMore, outgoingCursor)
        }
      if (incomingMore) {
        // Drops ids already listed so a page overlapping earlier data adds no duplicate rows.
        val existing = incomingCursor.map { it.id }.toSet()
        incomingCursor = incomingCursor + page.incoming.filterNot { it.id in existing }
        incomingMore = page.incomingHasMore
        incoming.value = incomingCursor
        incomingHasMore.value = incomingMore
      }
      if (outgoingMore) {
        val existing = outgoingCursor.map { it.id }.toSet()
        outgoingCursor = outgoingCursor + page.outgoing.filterNot { it.id in existing }
        outgoingMore = page.outgoingHasMore
        outgoing.value = outgoingCursor
        outgoingHasMore.value = outgoingMore
      }
      loadingMore.value = false
      // Stops on an empty page that still claims more, instead of fetching again on every frame.
      if (incomingMore && page.incoming.isEmpty()) break
      // An empty outgoing page ends the loop only once incoming is finished; otherwise paging
      // continues for incoming.
      if (outgoingMore && page.outgoing.isEmpty() && !incomingMore) break
    }
  }

  DeckScaffold(
    topBar = { DeckTopBar("好友申请", onBack) },
    contentPadding = PaddingValues(start = 8.dp, top = 4.dp, end = 8.dp, bottom = 8.dp),
    scrollState = scrollState,
  ) {
    SectionLabel("待处理的好友申请", listAdjacency = 8.dp)
    RequestsCard {
      incomingRequestRows(
        incoming = incoming,
        token = token,
        onOpenPeer = onOpenPeer,
        scope = scope,
        repo = repo,
        xmpp = xmpp,
        context = context,
        onChanged = onChanged,
        busyId = busyId,
        busyAction = busyAction,
        outgoing = outgoing,
        incomingHasMore = incomingHasMore,
        outgoingHasMore = outgoingHasMore,
      )
    }
    SectionLabel("待对方验证的申请")
    RequestsCard { outgoingRequestRows(outgoing, token) }
    if (loadingMore.value) {
      Text("加载中…", color = Color(0xFF667085), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
    }
  }
}

/** Fetches the next page of each list that still has more. */
private suspend fun loadPage(
  repo: FriendRequestsRepository,
  incomingHasMore: Boolean,
  incoming: List<FriendRequestDto>,
  outgoingHasMore: Boolean,
  outgoing: List<FriendRequestDto>,
): FriendRequestsRepository.Bundle {
  // A failed fetch yields no items and a false has-more flag, so an error ends paging for that
  // list instead of retrying. The cursor is the last shown id, or null for an empty list.
  val nextIn =
    if (incomingHasMore) runCatching { repo.listIncoming(incoming.lastOrNull()?.id, limit = QILIN_FRIEND_REQUEST_BATCH_SIZE) }.getOrNull() else null
  val nextOut =
    if (outgoingHasMore) runCatching { repo.listOutgoing(outgoing.lastOrNull()?.id, limit = QILIN_FRIEND_REQUEST_BATCH_SIZE) }.getOrNull() else null
  return FriendRequestsRepository.Bundle(
    incoming = nextIn?.items ?: emptyList(),
    outgoing = nextOut?.items ?: emptyList(),
    incomingHasMore = nextIn?.nextCursor != null,
    outgoingHasMore = nextOut?.nextCursor != null,
  )
}
