/*
 * Holds everything a chat screen shows as one immutable value: the header details, the loaded
 * messages, the composer, and flags for menus, dialogs, selection, search, the pinned bar and
 * channel comments. Every field has a default, so ChatUiState() is a complete empty state, and the
 * generated copy function can replace just the named fields while the rest carry over. Nullable
 * fields such as preview, menuFor, replyTo, deleteConfirm, forwardIds, report, pinDraft and
 * commentPost use null to mean nothing is open or chosen.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto
import im.qilin.app.data.EnterViewMode

/**
 * Most Boolean defaults are false, but hasMoreOlder, joined, clearForBoth and commentsEnabled
 * start as true, so older-message paging and comments count as available before any data arrives.
 * The generated equals compares every field, including list and set contents. Raising namesEpoch
 * from 0 to 1 therefore yields a state unequal to the previous one even when nothing else changed.
 */
data class ChatUiState(
    val title: String = "",
    val kind: String = "chat",
    val peer: String = "",
    val subtitle: String = "",
    val avatar: String = "",
    val avatarSeed: String = "",
    val planKey: String = "",
    val messages: List<ChatMessageDto> = emptyList(),
    val draft: String = "",
    val enterMode: EnterViewMode = EnterViewMode.Idle,
    val selecting: Boolean = false,
    val selectedIds: Set<String> = emptySet(),
    val moreOpen: Boolean = false,
    val attachOpen: Boolean = false,
    val pickKind: String = "",
    val preview: SendPreviewUi? = null,
    val loading: Boolean = false,
    val loadingOlder: Boolean = false,
    val hasMoreOlder: Boolean = true,
    val sending: Boolean = false,
    val toast: String? = null,
    // 用于高亮的消息 id
    val flashId: String = "",
    // 输入栏锁定及提示文案
    val composerLocked: Boolean = false,
    val composerLockHint: String = "",
    val showSubscribe: Boolean = false,
    val showJoinGroup: Boolean = false,
    val joined: Boolean = true,
    val roomPublic: Boolean = false,
    val shareHandle: String = "",
    val shareNumId: String = "",
    val muted: Boolean = false,
    val autoDeleteHours: Int = 0,
    // 当前用户是否为管理员,以及全员禁言状态
    val isAdmin: Boolean = false,
    val muteUntil: String = "",
    val muteAllBusy: Boolean = false,
    // 频道所有者/管理员身份
    val channelOwner: Boolean = false,
    val channelAdmin: Boolean = false,
    // 对端正在输入
    val composing: Boolean = false,
    val searchOpen: Boolean = false,
    val searchQuery: String = "",
    // 失败消息操作菜单锚定的消息 id;null = 不弹
    val failMenuId: String? = null,
    // 显示名刷新计数
    val namesEpoch: Int = 0,
    // 操作菜单锚定的消息
    val menuFor: ChatMessageDto? = null,
    // 引用回复目标
    val replyTo: ChatMessageDto? = null,
    // 编辑中的消息(非空 = 编辑态)
    val editing: ChatMessageDto? = null,
    val deleteConfirm: DeleteConfirm? = null,
    val clearConfirm: Boolean = false,
    val clearForBoth: Boolean = true,
    // 待转发的消息 id 列表
    val forwardIds: List<String>? = null,
    val report: ReportDraft? = null,
    val relationKnown: Boolean = false,
    val selfChat: Boolean = false,
    val stranger: Boolean = false,
    val blockedByMe: Boolean = false,
    val blockConfirm: Boolean = false,
    val removeFriendConfirm: Boolean = false,
    val addFriendOpen: Boolean = false,
    // 群成员邀请开关与邀请模式
    val membersCanInvite: Boolean = false,
    val inviteMode: String = "",
    // 置顶条展示的源消息 id
    val pinnedOriginId: String = "",
    // 置顶条显示的预览文案
    val pinnedPreview: String = "",
    // 置顶条被隐藏的源消息 id
    val pinDismissedId: String = "",
    val pinDraft: PinDraft? = null,
    // 频道评论:开关、评论帖、相册、评论列表与草稿
    val commentsEnabled: Boolean = true,
    val commentPost: ChatMessageDto? = null,
    val commentAlbum: List<ChatMessageDto> = emptyList(),
    val commentMessages: List<ChatMessageDto> = emptyList(),
    val commentDraft: String = "",
    val commentLoading: Boolean = false,
    val commentLoadingMore: Boolean = false,
    val commentHasMore: Boolean = false,
    val commentSending: Boolean = false
)
