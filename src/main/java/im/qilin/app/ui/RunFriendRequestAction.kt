/*
 * Passes the row's id and the given verb to the repository's action and returns its result
 * unchanged.
 */
package im.qilin.app.ui

import im.qilin.app.data.FriendRequestDto
import im.qilin.app.data.FriendRequestsRepository

internal suspend fun runFriendRequestAction(
    repo: FriendRequestsRepository,
    row: FriendRequestDto,
    verb: String,
): FriendRequestsRepository.ActionResult = repo.action(row.id, verb)
