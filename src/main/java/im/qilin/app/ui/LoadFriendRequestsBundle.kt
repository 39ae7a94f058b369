package im.qilin.app.ui

import im.qilin.app.data.FriendRequestDto
import im.qilin.app.data.FriendRequestsRepository

import kotlin.jvm.internal.Ref

/** 按已加载的行数作为偏移量，加载下一批好友请求。 */
suspend fun loadFriendRequestsBundle(
    repo: FriendRequestsRepository,
    inMore: Ref.BooleanRef,
    inRows: Ref.ObjectRef<List<FriendRequestDto>>,
    outMore: Ref.BooleanRef,
    outRows: Ref.ObjectRef<List<FriendRequestDto>>,
): FriendRequestsRepository.Bundle = repo.load(
    incomingOffset = if (inMore.element) inRows.element.size else 0,
    outgoingOffset = if (outMore.element) outRows.element.size else 0,
)
