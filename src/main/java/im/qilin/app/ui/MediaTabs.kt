package im.qilin.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.R
import im.qilin.app.data.ChatRepository
import im.qilin.app.data.MediaFetch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shared-media tabs: key and label. */
private val MediaTabList = listOf("media" to "媒体", "files" to "文件", "music" to "音乐", "links" to "链接")

/** Paging state of the shared-media tabs of one conversation. */
private class SideMediaState(
    val mediaTab: MutableState<String>,
    val mediaItems: MutableState<List<ChatRepository.SideMedia>>,
    val mediaLoading: MutableState<Boolean>,
    val mediaLoadingMore: MutableState<Boolean>,
    val mediaHasMore: MutableState<Boolean>,
    val mediaOffset: MutableState<Int>,
    val lightbox: MutableState<Pair<List<LightboxItem>, Int>?>,
    val loadMore: () -> Unit,
)

/** Remembers the tab state and loads the first page whenever the tab changes. */
@Composable
private fun rememberSideMediaState(chat: ChatRepository, dialogId: String, kind: String): SideMediaState {
    val scope = rememberCoroutineScope()
    val room = kind == "group" || kind == "channel" || kind == "chatroom"
    val mediaTab = remember { mutableStateOf("media") }
    val mediaItems = remember { mutableStateOf<List<ChatRepository.SideMedia>>(emptyList()) }
    val mediaLoading = remember { mutableStateOf(false) }
    val mediaLoadingMore = remember { mutableStateOf(false) }
    val mediaHasMore = remember { mutableStateOf(false) }
    val mediaOffset = remember { mutableStateOf(0) }
    val lightbox = remember { mutableStateOf<Pair<List<LightboxItem>, Int>?>(null) }
    LaunchedEffect(dialogId, mediaTab.value) {
        mediaLoading.value = true
        mediaItems.value = emptyList()
        val page = withContext(Dispatchers.IO) {
            runCatching { SideMediaLoad(chat, dialogId, mediaTab)() }.getOrDefault(ChatRepository.SideMediaPage())
        }
        mediaItems.value = page.items
        mediaOffset.value = page.items.size
        mediaHasMore.value = page.hasMore
        mediaLoading.value = false
    }
    val loadMore = remember(dialogId) {
        loadMoreMediaAction(room, scope, mediaLoading, mediaLoadingMore, mediaHasMore, mediaOffset, chat, dialogId, mediaTab, mediaItems)
    }
    return remember(dialogId) {
        SideMediaState(mediaTab, mediaItems, mediaLoading, mediaLoadingMore, mediaHasMore, mediaOffset, lightbox, loadMore)
    }
}

/** Opens media item [index] of the grid: the message in the chat when [onFocus] finds it, else the lightbox. */
private fun openSideMedia(state: SideMediaState, onFocus: ((String) -> Boolean)?, index: Int) {
    val items = state.mediaItems.value
    val hit = items.getOrNull(index) ?: return
    if (onFocus != null && hit.originId.isNotBlank() && onFocus(hit.originId)) return
    val visual = items.map {
        LightboxItem(id = it.originId.ifBlank { it.id }, kind = it.kind, fileId = it.id, thumbObjectId = it.thumbObjectId, mime = it.mime)
    }
    state.lightbox.value = visual to index
}

@Composable
private fun SideMediaTabRow(state: SideMediaState) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
        for ((key, label) in MediaTabList) {
            val on = state.mediaTab.value == key
            Text(
                label,
                color = if (on) Color(0xFF3390EC) else Color(0xFF8E8E93),
                fontSize = 14.sp,
                fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (on) Color(0x143390EC) else Color.Transparent)
                    .clickable { state.mediaTab.value = key }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
    }
}

@Composable
private fun SideMediaLightbox(state: SideMediaState, chat: ChatRepository, token: String) {
    state.lightbox.value?.let { (list, start) ->
        MediaLightbox(
            items = list,
            start = start,
            authToken = token,
            mediaUrl = { chat.mediaBytesUrl(it) },
            resolveCached = { id -> withContext(Dispatchers.IO) { chat.ensureMediaCached(id) } },
            peekCached = { chat.peekMediaCached(it) },
            fetchMedia = { id, progress, cancelled -> withContext(Dispatchers.IO) { chat.fetchMedia(id, progress, cancelled) } },
            onDismiss = { state.lightbox.value = null },
        )
    }
}

/**
 * Shared media of a conversation in tabs (media grid, files, music, links), paged from
 * [ChatRepository.sideMedia] as the list nears its end: media open the lightbox, files are saved
 * to Downloads, music plays in the mini player, links open in the browser. Holds its own lazy
 * list, so it needs a bounded height.
 */
@Composable
fun MediaTabs(dialogId: String, kind: String, chat: ChatRepository, token: String, modifier: Modifier = Modifier) {
    val state = rememberSideMediaState(chat, dialogId, kind)
    val listState = rememberLazyListState()
    LaunchedEffect(listState) {
        snapshotFlow {
            val info = listState.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 3
        }.distinctUntilChanged().collect(NearEndCollector(state.loadMore))
    }
    Column(modifier) {
        SideMediaTabRow(state)
        val items = state.mediaItems.value
        LazyColumn(state = listState, modifier = Modifier.fillMaxWidth().weight(1f, fill = false)) {
            if (state.mediaTab.value == "media") {
                val rows = items.chunked(3)
                val rowContent = MediaRowItemContent(rows, rows, token, chat) { index -> openSideMedia(state, null, index) }
                items(rows.size) { index -> with(rowContent) { invoke(index) } }
            } else {
                val plain = MediaPlainItemContent(items) { item -> SideListRow(item, chat, token, null) }
                items(items.size) { index -> with(plain) { invoke(index) } }
            }
            item { MediaFooterItem(state.mediaLoading.value || state.mediaLoadingMore.value, state.mediaHasMore.value, items).invoke(this) }
        }
    }
    SideMediaLightbox(state, chat, token)
}

/**
 * The shared-media section of the chat-info page, laid out without a lazy list so it can sit in
 * the page's scrolling column; further pages load from a "加载更多" row. Tapping an item first
 * asks [onFocus] to show its message in the chat, and opens the item itself when that fails.
 */
@Composable
internal fun ChatInfoSideMedia(chat: ChatRepository, dialogId: String, token: String?, onFocus: (String) -> Boolean) {
    val tok = token.orEmpty()
    val state = rememberSideMediaState(chat, dialogId, "")
    Column(Modifier.fillMaxWidth()) {
        SideMediaTabRow(state)
        val items = state.mediaItems.value
        if (state.mediaTab.value == "media") {
            items.chunked(3).forEachIndexed { rowIndex, row ->
                Row(Modifier.fillMaxWidth().padding(bottom = 1.dp), horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                    row.forEachIndexed { col, item ->
                        SideMediaCell(
                            item = item,
                            token = tok,
                            chat = chat,
                            modifier = Modifier.weight(1f),
                            onClick = OpenMediaAction({ index -> openSideMedia(state, onFocus, index) }, rowIndex, col),
                        )
                    }
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        } else {
            items.forEach { item -> SideListRow(item, chat, tok, onFocus) }
        }
        if (state.mediaHasMore.value && !state.mediaLoading.value && !state.mediaLoadingMore.value) {
            Text(
                "加载更多",
                color = Color(0xFF3390EC),
                fontSize = 14.sp,
                modifier = Modifier.fillMaxWidth().clickable { state.loadMore() }.padding(14.dp),
            )
        }
        MediaListFooter(state.mediaLoading.value || state.mediaLoadingMore.value, state.mediaHasMore.value, items.isNotEmpty())
    }
    SideMediaLightbox(state, chat, tok)
}

/** One row of the files, music or links tab. */
@Composable
private fun SideListRow(item: ChatRepository.SideMedia, chat: ChatRepository, token: String, onFocus: ((String) -> Boolean)?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val face = when (item.kind) {
        "audio" -> SideFileFace(Color(0xFF8774E1), R.drawable.ic_music_play)
        "link" -> SideFileFace(Color(0xFF35D0BA), R.drawable.ic_nav_global_line)
        else -> fileBadge(item.name, item.mime).let { SideFileFace(it.color, it.icon) }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable {
                if (onFocus != null && item.originId.isNotBlank() && onFocus(item.originId)) return@clickable
                when (item.kind) {
                    "link" -> openExternalLink(context, item.linkUrl) { showToast(context, "无法打开链接") }
                    "audio" -> MediaPlayerHolder.toggle(
                        context = context,
                        id = item.originId.ifBlank { item.id },
                        file = chat.peekMediaCached(item.id),
                        url = chat.mediaBytesUrl(item.id),
                        mime = item.mime,
                        durationMs = item.durationMs,
                        authToken = token,
                        music = true,
                        title = item.title.ifBlank { item.name }.ifBlank { "音乐" },
                        onError = { showToast(context, it) },
                    )
                    else -> scope.launch {
                        showToast(context, "正在下载…")
                        val file = withContext(Dispatchers.IO) {
                            (chat.fetchMedia(item.id, {}, { false }) as? MediaFetch.Ready)?.file
                        }
                        val ok = file != null && saveToPublicDownloads(context, file, item.name.ifBlank { item.id }, item.mime)
                        showToast(context, if (ok) "已保存到下载目录" else "下载失败")
                    }
                }
            }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(face.color), contentAlignment = Alignment.Center) {
            Image(painterResource(face.icon), null, Modifier.size(22.dp), colorFilter = ColorFilter.tint(Color.White))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            val head = if (item.kind == "link") item.title.ifBlank { item.linkUrl } else item.title.ifBlank { item.name }.ifBlank { "文件" }
            Text(head, color = Color(0xFF222222), fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val sub = when (item.kind) {
                "link" -> item.linkUrl
                "audio" -> listOf(item.artist, if (item.durationMs > 0) lightboxFormatTime(item.durationMs) else "").filter { it.isNotBlank() }.joinToString(" · ")
                else -> if (item.size > 0) "${maxOf(1L, (item.size + 512) / 1024)} KB" else ""
            }
            if (sub.isNotBlank()) Text(sub, color = Color(0xFF8E8E93), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
