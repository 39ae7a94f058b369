/*
 * Loads the header details for one dialog and writes them into Compose state holders that the
 * caller owns. Each call first stores the mute flag and then branches on kind: "chat" fetches the
 * peer profile and friend relation, while "group" and "channel" fetch their own metadata. Any
 * other kind leaves only the mute state updated. Title and avatar are written only from non-blank
 * fetched values, so the caller's starting values survive a null result or blank fields. Every
 * write goes through the single-assignment setters at the bottom.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState
import im.qilin.app.data.ChatRepository
import im.qilin.app.data.PeerNames

internal class ChatInfoLoad(
    private val chat: ChatRepository,
    private val dialogId: String,
    private val kind: String,
    private val peers: PeerNames,
    private val peer: String,
    private val self: Boolean,
    private val onFriendKnown: (String, Boolean) -> Unit,
    private val muted: MutableState<Boolean>,
    private val peerProfile: MutableState<PeerNames.PeerProfile?>,
    private val friend: MutableState<Boolean>,
    private val displayTitle: MutableState<String>,
    private val avatar: MutableState<String>,
    private val groupMeta: MutableState<ChatRepository.GroupMeta?>,
    private val channelMeta: MutableState<ChatRepository.ChannelMeta?>,
) {
    /**
     * Must run in a coroutine; the writes happen one after another across suspending fetches, so
     * observers can see the mute state change before the title or avatar.
     */
    suspend operator fun invoke() {
        muted.setMuted(chat.isMuted(dialogId))
        when (kind) {
            "chat" -> {
                // A blank peer falls back to the dialog id, e.g. peer "" with dialogId "u42"
                // queries "u42"; the same key is used for the friend lookup and the callback.
                val profile = peers.fetchProfile(peer.ifBlank { dialogId })
                peerProfile.setPeerProfile(profile)
                val b = chat.friendRelation(peer.ifBlank { dialogId })
                // A null relation leaves both the friend state and the callback untouched.
                if (b != null) {
                    // One's own dialog always counts as a friend
                    friend.setFriend(if (self) true else b)
                    // The callback gets the raw relation and fires only for other users.
                    if (!self) onFriendKnown(peer.ifBlank { dialogId }, b)
                }
                if (profile != null) {
                    // A suspended profile replaces the title with a fixed string and clears the
                    // avatar, even when a display name is present.
                    if (profile.suspended) {
                        displayTitle.setDisplayTitle("已注销账号")
                        avatar.setAvatar("")
                    } else {
                        if (profile.displayName.isNotBlank()) displayTitle.setDisplayTitle(profile.displayName)
                        if (profile.avatar.isNotBlank()) avatar.setAvatar(profile.avatar)
                    }
                }
            }
            "group" -> {
                val meta = chat.fetchGroupMeta(dialogId)
                // A null result is still stored, replacing any earlier group metadata.
                groupMeta.setGroupMeta(meta)
                if (meta != null) {
                    if (meta.title.isNotBlank()) displayTitle.setDisplayTitle(meta.title)
                    if (meta.avatar.isNotBlank()) avatar.setAvatar(meta.avatar)
                }
            }
            "channel" -> {
                val meta = chat.fetchChannelMeta(dialogId)
                // As with groups, a null result overwrites any previous channel metadata.
                channelMeta.setChannelMeta(meta)
                if (meta != null) {
                    if (meta.title.isNotBlank()) displayTitle.setDisplayTitle(meta.title)
                    if (meta.avatar.isNotBlank()) avatar.setAvatar(meta.avatar)
                }
            }
        }
    }
}

// State setters used by the loader above.
private fun MutableState<Boolean>.setMuted(value: Boolean) { this.value = value }
private fun MutableState<PeerNames.PeerProfile?>.setPeerProfile(value: PeerNames.PeerProfile?) { this.value = value }
private fun MutableState<Boolean>.setFriend(value: Boolean) { this.value = value }
private fun MutableState<String>.setDisplayTitle(value: String) { this.value = value }
private fun MutableState<String>.setAvatar(value: String) { this.value = value }
private fun MutableState<ChatRepository.GroupMeta?>.setGroupMeta(value: ChatRepository.GroupMeta?) { this.value = value }
private fun MutableState<ChatRepository.ChannelMeta?>.setChannelMeta(value: ChatRepository.ChannelMeta?) { this.value = value }
