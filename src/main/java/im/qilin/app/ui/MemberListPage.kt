/*
 * Builds a suspend loader for one page of members. The query text and offset are read each time
 * the loader runs, so updates to them change the next fetch.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState

import im.qilin.app.data.ChatRepository

import kotlinx.coroutines.CoroutineScope

import kotlin.jvm.internal.Ref

internal fun MemberListPage(
    chat: ChatRepository,
    kind: String,
    peer: String,
    offset: Ref.IntRef,
    query: MutableState<String>,
): suspend (CoroutineScope) -> ChatRepository.MemberPage = {
    chat.listMembers(kind, peer, query.value, offset.element)
}
