package im.qilin.app.data

import android.util.Base64
import im.qilin.app.data.local.LocalStore
import im.qilin.xmpp.RoomProfileNotice
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class ChatRepository(
    internal val api: ApiClient,
    internal val store: SessionStore,
    private val local: LocalStore?,
    private val runtime: SessionRuntime? = null,
    private val background: CoroutineScope,
) {
    /** 通知型消息在后台写入会话历史，失败时忽略。 */
    private fun recordNotice(originId: String, peer: String, body: String) {
        // Without a session nothing is recorded, not even a queued attempt.
        val token = store.session?.token ?: return
        val payload = JSONObject()
            .put("originId", originId).put("peer", peer).put("body", body)
            .put("encrypted", false).put("notice", true)
            .put("publicRoom", peer.substringBefore("@"))
        // Runs fire-and-forget on the background scope. Request errors are swallowed, so a lost
        // history entry is never reported to the caller.
        background.launch { runCatching { api.request("POST", "/v1/history", payload.toString(), token) } }
    }

    suspend fun dialogAvatar(dialogId: String): String {
        val me = store.session?.jid ?: return ""
        return local?.getDialog(me, dialogId)?.avatar.orEmpty()
    }

    /** 远程修改通知；未接入实时栈时为 null。 */
    fun roomProfiles(): SharedFlow<RoomProfileNotice>? = runtime?.roomProfiles

    fun fetchRoomAvatar(kind: String, dialogId: String): String? {
        val session = store.session ?: return null
        val path = if (kind == "channel") {
            "/v1/channels/card?id=" + URLEncoder.encode(dialogId, StandardCharsets.UTF_8.name())
        } else {
            // A blank group key returns null before any request is made.
            val groupId = groupKey(dialogId).ifBlank { return null }
            "/v1/groups/card?peer=" + URLEncoder.encode(groupId, StandardCharsets.UTF_8.name())
        }
        // Thrown request errors and non-ok replies both give null. A missing "avatar" field gives
        // "" instead.
        val response = runCatching { api.request("GET", path, token = session.token) }.getOrNull() ?: return null
        if (!response.ok) return null
        return runCatching { JSONObject(response.body).optString("avatar") }.getOrNull()
    }

    suspend fun applyRoomAvatar(dialogId: String, avatar: String?) {
        val me = store.session?.jid ?: return
        // Unlike rememberRoomAvatar, this passes null and blank values straight to the store.
        local?.setDialogAvatar(me, dialogId, avatar)
    }

    /** 只记录非空的头像，空白值直接忽略。 */
    suspend fun rememberRoomAvatar(dialogId: String, avatar: String) {
        val me = store.session?.jid ?: return
        if (avatar.isBlank()) return
        local?.setDialogAvatar(me, dialogId, avatar)
    }

    // Group / channel / chatroom profile editing.

    fun uploadRoomAvatar(kind: String, dialogId: String, jpeg: ByteArray): Result<String> {
        // Chatrooms take the avatar inline as Base64, capped at 512 KiB.
        if (kind == "chatroom") {
            // The 512 KiB (524288 bytes) cap applies to the raw JPEG. The Base64 text sent is
            // about 4/3 larger, e.g. 699052 characters at the cap.
            if (jpeg.size > 512 * 1024) {
                return Result.failure(Exception("头像不能超过 512 KiB"))
            }
            // NO_WRAP keeps line breaks out of the JSON string.
            val image = Base64.encodeToString(jpeg, Base64.NO_WRAP)
            // getString throws when the reply lacks "avatar", and mapCatching turns that into a
            // failure.
            return chatroomCall("POST", dialogId, "/avatar", JSONObject().put("image", image)).mapCatching { it.getString("avatar") }
        }
        val session = store.session ?: return Result.failure(Exception("未登录"))
        return runCatching {
            val slotRequest = JSONObject()
                .put("size", jpeg.size).put("mime", "image/jpeg")
                .put("role", "avatar").put("visibility", "public")
                .toString()
            // The order is reserve a slot, upload the bytes, then patch the room. The room is only
            // repointed after the bytes are stored.
            val response = api.request("POST", "/v1/storage/slots", slotRequest, session.token)
            // An unparseable reply becomes an empty object, so the blank id check below reports
            // failure.
            val slot = runCatching { JSONObject(response.body) }.getOrDefault(JSONObject())
            val id = slot.optString("id")
            if (!response.ok || id.isBlank()) {
                return@runCatching Result.failure<String>(
                    Exception(slot.optString("message").ifBlank { "头像上传名额不足" }),
                )
            }
            val sent = api.putBytes("/v1/storage/objects/" + URLEncoder.encode(id, StandardCharsets.UTF_8.name()) + "/bytes", jpeg, "image/jpeg")
            if (sent !in 200..299) {
                return@runCatching Result.failure<String>(Exception("头像没有上传成功"))
            }
            val getUrl = slot.optString("getUrl")
            if (getUrl.trim().isBlank()) {
                return@runCatching Result.failure<String>(Exception("头像地址无效"))
            }
            val isChannel = kind == "channel"
            val patchPath = if (isChannel) "/v1/channels" else "/v1/groups"
            // Channels are addressed by the dialog id itself; groups by groupKey.
            val patchId = if (isChannel) dialogId else groupKey(dialogId)
            val patch = JSONObject().put("id", patchId).put("avatar", getUrl.trim()).toString()
            val saved = api.request("PATCH", patchPath, patch, session.token)
            if (!saved.ok) {
                return@runCatching Result.failure<String>(Exception(JsonParsers.errorOf(saved.body, if (isChannel) "频道头像没有保存" else "群头像没有保存")))
            }
            // Prefers the avatar the server echoes back and falls back to the slot's trimmed
            // getUrl.
            Result.success(runCatching { JSONObject(saved.body).optString("avatar") }.getOrDefault("").ifBlank { getUrl.trim() })
        }.getOrElse { Result.failure(it) }
    }

    /** 编辑群；null = 成功，否则为错误文本。 */
    fun patchGroup(dialogId: String, title: String, handle: String, about: String): String? {
        val session = store.session ?: return "未登录"
        val body = JSONObject()
            .put("id", groupKey(dialogId)).put("title", title.trim())
            .put("publicId", handle.trim()).put("about", about.trim().take(70)).toString()
        return runCatching {
            val response = api.request("PATCH", "/v1/groups", body, session.token)
            if (response.ok) null else JsonParsers.errorOf(response.body, "没有保存")
        }.getOrElse { it.message ?: "没有保存" }
    }

    /** 编辑频道；null = 成功，否则为错误文本。 */
    fun patchChannel(channelId: String, title: String, handle: String, about: String): String? {
        val session = store.session ?: return "未登录"
        val body = JSONObject()
            .put("id", channelId).put("title", title.trim())
            .put("username", handle.trim()).put("about", about.trim().take(70)).toString()
        return runCatching {
            val response = api.request("PATCH", "/v1/channels", body, session.token)
            if (response.ok) null else JsonParsers.errorOf(response.body, "没有保存")
        }.getOrElse { it.message ?: "没有保存" }
    }

}
