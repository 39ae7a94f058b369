package im.qilin.app.data

import im.qilin.app.data.local.LocalStore
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

class ChatRepository(
  private val api: ApiClient,
  private val store: SessionStore,
  private val local: LocalStore? = null,
  private val runtime: SessionRuntime? = null,
) {

  /** 设置群全员禁言。返回新的 muteUntil（"forever"/空=开放）。 */
  suspend fun setGroupMuteAll(dialogId: String, muted: Boolean): Result<String> {
    val s = store.session ?: return Result.failure(Exception("未登录"))
    return try {
      val body = JSONObject().put("id", groupKey(dialogId)).put("muted", muted).toString()
      val resp = api.request("POST", "/v1/groups/mute", body, s.token)
      if (!resp.ok) return Result.failure(Exception(JsonParsers.errorOf(resp.body, "设置失败")))
      // A blank muteUntil falls back to "forever" when muting and to "" when unmuting, so callers
      // always get the open-or-muted state the doc comment describes.
      val until = JSONObject(resp.body).optString("muteUntil").ifBlank { if (muted) "forever" else "" }
      // 发布一条群公告。
      val actor = s.displayName?.ifBlank { null } ?: s.jid.substringBefore("@")
      if (muted) {
        announceGroupNotice(dialogId, "${actor}开启了全员禁言", mapOf("kind" to "group-mute", "actor" to actor, "until" to "forever"))
      } else {
        announceGroupNotice(dialogId, "${actor}关闭了全员禁言", mapOf("kind" to "group-unmute", "actor" to actor))
      }
      Result.success(until)
    } catch (e: Exception) {
      Result.failure(e)
    }
  }

  /**
   * 退出群聊。
   */
  suspend fun leaveGroup(dialogId: String): Result<Unit> {
    val s = store.session ?: return Result.failure(Exception("未登录"))
    return try {
      val body = JSONObject().put("id", groupKey(dialogId)).toString()
      val resp = api.request("POST", "/v1/groups/leave", body, s.token)
      if (!resp.ok) return Result.failure(Exception(JsonParsers.errorOf(resp.body, "退出群组失败")))
      Result.success(Unit)
    } catch (e: Exception) {
      Result.failure(e)
    }
  }

  /** 取消订阅频道（POST /v1/channels/:id/leave）。 */
  suspend fun leaveChannel(channelId: String): Result<Unit> {
    val s = store.session ?: return Result.failure(Exception("未登录"))
    return try {
      val enc = URLEncoder.encode(channelId, StandardCharsets.UTF_8.name())
      val resp = api.request("POST", "/v1/channels/$enc/leave", token = s.token)
      if (!resp.ok) return Result.failure(Exception(JsonParsers.errorOf(resp.body, "取消订阅失败")))
      Result.success(Unit)
    } catch (e: Exception) {
      Result.failure(e)
    }
  }

  /**
   * 举报截图上传。两段式：申请 role=report 槽位 → PUT 字节。
   * 成功返回存储 id；任一步失败返回 null。
   */
  fun uploadReportImage(bytes: ByteArray, mime: String): String? {
    val s = store.session ?: return null
    val ct = mime.ifBlank { "image/jpeg" }
    val slotReq = JSONObject().put("size", bytes.size).put("mime", ct).put("role", "report").put("visibility", "public").toString()
    val slotResp = runCatching { api.request("POST", "/v1/storage/slots", slotReq, s.token) }.getOrNull() ?: return null
    // The body is parsed before ok is checked, so a non-JSON body also ends in null rather than an
    // exception.
    val slot = runCatching { JSONObject(slotResp.body) }.getOrNull() ?: return null
    val id = slot.optString("id")
    if (!slotResp.ok || id.isBlank()) return null
    val path = "/v1/storage/objects/" + URLEncoder.encode(id, "UTF-8") + "/bytes"
    // An exception from putBytes becomes status 0, which falls outside 200..299 and returns null
    // like any failed upload.
    val up = runCatching { api.putBytes(path, bytes, ct) }.getOrDefault(0)
    return if (up in 200..299) id else null
  }

  /**
   * 提交举报（POST /v1/reports）。成功返回提示文案（区分首次提交与更新已有举报），失败返回 null。
   * context（peerJid/groupId/channelId）随单提交；attachments 为已上传的存储 id，最多取 3 个。
   */
  suspend fun submitReport(
    targetType: String,
    targetId: String,
    reasonCode: String,
    note: String = "",
    peerJid: String = "",
    groupId: String = "",
    channelId: String = "",
    snapshot: String = "",
    attachments: List<String> = emptyList(),
  ): String? {
    val s = store.session ?: return null
    val reason = reportReasonLabel(targetType, reasonCode)
    return try {
      val body = JSONObject()
        .put("targetType", targetType)
        .put("targetId", targetId)
        .put("reasonCode", reasonCode)
        .put("reason", reason)
        .put("note", note.take(500))
      if (snapshot.isNotBlank()) body.put("snapshot", snapshot.take(4000))
      if (attachments.isNotEmpty()) body.put("attachments", JSONArray(attachments.take(3)))
      val context = JSONObject()
      if (peerJid.isNotBlank()) context.put("peerJid", peerJid)
      if (groupId.isNotBlank()) context.put("groupId", groupId)
      if (channelId.isNotBlank()) context.put("channelId", channelId)
      // Context is sent only when at least one of peerJid, groupId or channelId is non-blank.
      if (context.length() > 0) body.put("context", context)
      val resp = api.request("POST", "/v1/reports", body.toString(), s.token)
      // If the body cannot be parsed, merged is treated as false and the first-submission text is
      // returned.
      if (!resp.ok) null else if (runCatching { JSONObject(resp.body).optBoolean("merged") }.getOrDefault(false))
        "已更新你对该对象的举报" else "已提交举报"
    } catch (e: Exception) {
      // Network errors and any other exception give null, the same result as a non-ok response.
      null
    }
  }

  /**
   * 用邀请 token 加入频道（`POST /v1/channels/invites/accept`）。
   * 成功返回加入的频道 id 与标题；token 无效/已过期返回失败（"邀请无效或已失效"）。
   */
  suspend fun acceptChannelInvite(token: String): Result<InviteJoin> {
    val s = store.session ?: return Result.failure(Exception("未登录"))
    val t = token.trim()
    // The token is trimmed first, and a blank one is rejected before any request is made.
    if (t.isBlank()) return Result.failure(Exception("邀请链接无效"))
    return try {
      val body = JSONObject().put("token", t).toString()
      val resp = api.request("POST", "/v1/channels/invites/accept", body, s.token)
      if (!resp.ok) return Result.failure(Exception(JsonParsers.errorOf(resp.body, "邀请无效或已失效")))
      val obj = JSONObject(resp.body)
      val id = obj.optString("id")
      // An ok response without an id is treated the same as an invalid invite.
      if (id.isBlank()) return Result.failure(Exception("邀请无效或已失效"))
      Result.success(InviteJoin(id, obj.optString("title").ifBlank { "频道" }, obj.optBoolean("already")))
    } catch (e: Exception) {
      Result.failure(e)
    }
  }

  /**
   * 用邀请 token 入群（`POST /v1/groups/invites/accept`）。
   * 成功后在本地建群会话行并通知运行时，返回房间 JID（缺省为群 id）与标题。
   */
  suspend fun acceptGroupInvite(token: String): Result<InviteJoin> {
    val s = store.session ?: return Result.failure(Exception("未登录"))
    val t = token.trim()
    if (t.isBlank()) return Result.failure(Exception("邀请链接无效"))
    return try {
      val body = JSONObject().put("token", t).toString()
      val resp = api.request("POST", "/v1/groups/invites/accept", body, s.token)
      if (!resp.ok) return Result.failure(Exception(JsonParsers.errorOf(resp.body, "邀请无效或已失效")))
      val obj = JSONObject(resp.body)
      val gid = obj.optString("id")
      if (gid.isBlank()) return Result.failure(Exception("邀请无效或已失效"))
      val room = XmppAddresses.roomJid(gid)
      val title = obj.optString("title").ifBlank { "群聊" }
      val pub = obj.optBoolean("public", false)
      // 先落本地会话行。
      val added = local?.ensureGroupDialog(s.jid, room.ifBlank { gid }, title, pub)
      // The key returned by ensureGroupDialog is preferred. With no local store it is null, so the
      // room or group id is used.
      runtime?.touchDialog((added ?: "").ifBlank { room.ifBlank { gid } })
      runtime?.prefetchJoinedGroup(room.ifBlank { gid }, title, pub)
      Result.success(InviteJoin(room.ifBlank { gid }, title, obj.optBoolean("already")))
    } catch (e: Exception) {
      Result.failure(e)
    }
  }
}
