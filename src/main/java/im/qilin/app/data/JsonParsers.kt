/*
 * Turns backend JSON strings into domain objects (login outcomes, dialogs, messages, channel
 * timelines, contact rows) and builds the JSON request bodies for auth and messaging calls, with
 * no network I/O. The error helpers share one private code-to-hint table, but weigh it
 * differently: errorOf prefers the backend message, while userFacingError prefers the table and
 * reports status 0 or 5xx as a connection failure. Dialog parsing produces the DialogDto list that
 * parseContactsFromDialogs splits into friends, groups and channels and sorts. Channel posts and
 * comments build a base ChatMessageDto and then pass it through MessageWire.fromChannelMedia.
 * Nothing is kept between calls.
 */
package im.qilin.app.data

import java.text.Collator
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON 解析与请求 body 构造。入参是后端返回的 JSON 字符串或已解析对象，
 * 出参是领域实体。这里不做网络 I/O。
 */
object JsonParsers {

    /** 把后端错误码翻译成中文提示文案；找不到时返回 null 由调用方兜底。 */
    fun hintForError(code: String): String? = ERROR_HINTS[code]

    /** body 里取面向用户的错误信息（优先后端 message），缺省用 fallback。 */
    fun errorOf(body: String, fallback: String = "error"): String {
        // Blank input returns early, so JSONObject is never handed an empty string.
        if (body.isBlank()) return fallback
        // Any parse failure, such as a non-JSON body, lands in the catch and yields fallback
        // instead of throwing.
        return try {
            val obj = JSONObject(body)
            // 后端明确给出 message 时原样用。
            val msg = obj.optString("message").trim()
            // optString gives "" for a missing key, so an absent message also falls to the
            // error-code branch.
            if (msg.isNotEmpty()) msg
            else {
                val code = obj.optString("error").trim()
                // Worked cases: {"error":"bad-otp"} gives "验证码不正确"; {"error":"foo"} gives "foo";
                // {} gives fallback.
                hintForError(code) ?: code.ifBlank { fallback }
            }
        } catch (_: Throwable) { fallback }
    }

    /**
     * 解析一段 HTTP 响应为可直接展示给用户的中文文案：
     *  - status == 0（网络层错误）或 status >= 500 统一返回
     *    "无法连接服务器，请检查网络后重试"；
     *  - 其余状态先查错误码映射表，再用后端 message，最后退回错误码或 fallback。
     */
    fun userFacingError(status: Int, body: String, fallback: String): String {
        // The status is checked before the body is read, so a 503 carrying a backend message still
        // returns the generic connection text.
        if (status == 0 || status >= 500) return "无法连接服务器，请检查网络后重试"
        return try {
            // This return leaves the whole function, not just the try expression.
            if (body.isBlank()) return fallback
            val obj = JSONObject(body)
            // 优先用错误码映射表，没有映射再用后端 message。
            val code = obj.optString("error").trim()
            // The order is the reverse of errorOf: for {"error":"bad-otp","message":"x"} this
            // gives "验证码不正确", while errorOf gives "x".
            hintForError(code) ?: run {
                val msg = obj.optString("message").trim()
                // The literal "error" in either message or code counts as no information, so
                // {"error":"error"} returns fallback.
                if (msg.isNotEmpty() && msg != "error") msg
                else if (code.isEmpty() || code == "error") fallback
                else code
            }
        } catch (_: Throwable) {
            // Reached on malformed JSON, so callers always get a string back.
            fallback
        }
    }

    /** body 里取错误码（用于分支判断），缺省返回 "error"。 */
    fun errorCode(body: String): String =
        if (body.isBlank()) "error"
        else try { JSONObject(body).optString("error").ifBlank { "error" } } catch (_: Throwable) { "error" }

    /**
     * 解析登录响应（含二步验证分支）：
     * - 含 needTotp → NeedTotp(email)
     * - 缺少 token → Failure
     * - 其余 → Success(AccountSession)
     */
    fun parseLogin(body: String): AuthOutcome {
        // There is no try here, so a non-JSON body throws JSONException to the caller.
        val json = JSONObject(body)
        // The TOTP branch is checked before the token, so a needTotp response without a token
        // yields NeedTotp, not Failure.
        if (json.optBoolean("needTotp")) {
            return AuthOutcome.NeedTotp(json.optString("email"))
        }
        val token = json.optString("token")
        // The failure carries status 200 and code "missing-token", since the HTTP call itself
        // succeeded.
        if (token.isBlank()) return AuthOutcome.Failure(200, "missing-token", "登录响应缺少 token")
        // id 可能是数字或字符串，统一转成字符串。
        val idLiteral = (json.opt("id")?.toString()).orEmpty()
        // The id is turned into text whether it is sent as a number or a string (42 becomes "42");
        // a missing id becomes "". A blank displayName falls back to the email.
        val session = AccountSession(
            token = token,
            userId = idLiteral,
            email = json.optString("email"),
            displayName = json.optString("displayName").ifBlank { json.optString("email") },
            jid = json.optString("jid"),
            publicId = json.optString("publicId"),
            xmppTicket = json.optString("xmppTicket"),
            avatar = json.optString("avatar")
        )
        // Every other field defaults to "" when absent, so the session is built even from a sparse
        // response.
        return AuthOutcome.Success(session)
    }

    /**
     * ttl defaults to cooldownSec when ttlSec is absent; for example, cooldownSec=60 with no
     * ttlSec and no devCode gives Sent(60, 60, null). A blank devCode is turned into null.
     */
    fun parseOtp(body: String, cooldownSec: Int): OtpOutcome.Sent {
        val json = JSONObject(body)
        val ttl = json.optInt("ttlSec", cooldownSec)
        val dev = json.optString("devCode").takeIf { it.isNotBlank() }
        return OtpOutcome.Sent(ttl, cooldownSec, dev)
    }

    /**
     * A missing "dialogs" array gives an empty list; entries that are not objects are skipped.
     */
    fun parseDialogs(body: String): List<DialogDto> {
        val array = JSONObject(body).optJSONArray("dialogs") ?: JSONArray()
        return buildList(array.length()) {
            for (i in 0 until array.length()) {
                val o = array.optJSONObject(i) ?: continue
                add(parseDialogObject(o))
            }
        }
    }

    /**
     * Every field has a default, so a partial object never throws. kind defaults to "chat", title
     * falls back to displayName, and planKey falls back to vipPlan.
     */
    fun parseDialogObject(o: JSONObject): DialogDto = DialogDto(
        id = o.optString("id"),
        title = o.optString("title").ifBlank { o.optString("displayName") },
        kind = o.optString("kind").ifBlank { "chat" },
        peer = o.optString("peer"),
        last = o.optString("last"),
        lastAt = o.optString("lastAt"),
        lastFrom = o.optString("lastFrom"),
        unread = o.optInt("unread", 0),
        system = o.optBoolean("system", false),
        locked = o.optBoolean("locked", false),
        muted = o.optBoolean("muted", false),
        isPublic = o.optBoolean("public", false),
        avatar = o.optString("avatar"),
        planKey = o.optString("planKey").ifBlank { o.optString("vipPlan") },
        stranger = o.optBoolean("stranger", false),
        // handle 为空时依次退到 publicId、username。
        handle = o.optString("handle").ifBlank { o.optString("publicId") }
            .ifBlank { o.optString("username") }
    )

    /** 解析 systemMessage + announcement 两条 DialogDto，并附上传入的好友待处理数。 */
    fun parseSystemBundle(body: String, friendIncoming: Int = 0): DialogList.SystemBundle {
        // Each part is null when its object is absent. copy overrides kind, system and locked
        // whatever the backend sent, so both entries always count as locked system dialogs.
        val json = JSONObject(body)
        val sysMsg = json.optJSONObject("systemMessage")?.let {
            parseDialogObject(it).copy(kind = "chat", system = true, locked = true)
        }
        val ann = json.optJSONObject("announcement")?.let {
            parseDialogObject(it).copy(kind = "channel", system = true, locked = true)
        }
        return DialogList.SystemBundle(sysMsg, ann, friendIncoming)
    }

    /** 解析系统消息历史；跳过没有 id 的条目。 */
    fun parseSystemMessages(body: String, dialogId: String = "system"): List<ChatMessageDto> {
        // Unlike parseDialogs, a missing array returns at once instead of iterating an empty
        // JSONArray.
        val array = JSONObject(body).optJSONArray("messages") ?: return emptyList()
        return buildList(array.length()) {
            for (i in 0 until array.length()) {
                val o = array.optJSONObject(i) ?: continue
                val id = o.optString("id")
                // Entries with a blank id are dropped, so every returned message has an id.
                if (id.isBlank()) continue
                add(
                    ChatMessageDto(
                        id = id,
                        dialogId = dialogId,
                        fromId = "system",
                        fromName = o.optString("author").ifBlank { "系统消息" },
                        text = o.optString("body"),
                        createdAt = o.optString("createdAt"),
                        mine = false
                    )
                )
            }
        }
    }

    /** 好友待处理数以 incomingTotal 为准；缺失时退回 incoming 数组长度。 */
    fun parseFriendIncomingCount(body: String): Int {
        val json = JSONObject(body)
        // When incomingTotal is present it wins even if it is smaller than the array; a negative
        // value such as -3 is clamped to 0, and a non-numeric value reads as 0.
        if (json.has("incomingTotal")) return json.optInt("incomingTotal").coerceAtLeast(0)
        val incoming = json.optJSONArray("incoming") ?: return 0
        // Used only when incomingTotal is absent; a missing array counts as 0.
        return incoming.length()
    }

    /** 请求验证码的 body。 */
    fun otpBody(email: String, purpose: String): String =
        JSONObject().put("email", email).put("purpose", purpose).toString()

    /**
     * Only the second-factor and code fields are optional; the four fields put above are always
     * sent.
     */
    fun loginBody(
        email: String,
        password: String,
        code: String,
        deviceId: String,
        trustDevice: Boolean,
        totp: String = "",
        backupCode: String = ""
    ): String {
        val o = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("deviceId", deviceId)
            .put("trustDevice", trustDevice)
        // Blank optional fields are left out of the body rather than sent as empty strings.
        if (code.isNotBlank()) o.put("code", code)
        if (totp.isNotBlank()) o.put("totp", totp)
        if (backupCode.isNotBlank()) o.put("backupCode", backupCode)
        return o.toString()
    }

    /**
     * All four fields are always sent, blank or not.
     */
    fun registerBody(email: String, password: String, code: String, displayName: String): String =
        JSONObject()
            .put("email", email)
            .put("password", password)
            .put("code", code)
            .put("displayName", displayName)
            .toString()

    /**
     * All three fields are always sent.
     */
    fun resetBody(email: String, password: String, code: String): String =
        JSONObject()
            .put("email", email)
            .put("password", password)
            .put("code", code)
            .toString()

    /**
     * The body holds only the text; routing comes from the caller.
     */
    fun sendMessageBody(text: String): String =
        JSONObject().put("text", text).toString()

    /** 频道发帖 body；id 缺省时随机生成。 */
    fun channelPostBody(text: String, id: String = UUID.randomUUID().toString()): String =
        JSONObject().put("id", id).put("body", text).toString()

    /** 解析频道列表，跳过系统频道。 */
    fun parseChannels(body: String): List<DialogDto> {
        // The channel id doubles as peer, and a blank last preview shows "频道".
        val array = JSONObject(body).optJSONArray("channels") ?: return emptyList()
        return buildList(array.length()) {
            for (i in 0 until array.length()) {
                val o = array.optJSONObject(i) ?: continue
                // Channels flagged system are skipped here, so they never appear in this list.
                if (o.optBoolean("system", false)) continue
                add(
                    DialogDto(
                        id = o.optString("id"),
                        title = o.optString("title"),
                        kind = "channel",
                        peer = o.optString("id"),
                        last = o.optString("last").ifBlank { "频道" },
                        lastAt = o.optString("lastAt"),
                        lastFrom = o.optString("lastFrom"),
                        unread = o.optInt("unread", 0),
                        // visibility 不是 private 即视为公开。
                        isPublic = o.optString("visibility") != "private",
                        avatar = o.optString("avatar"),
                        handle = o.optString("username")
                    )
                )
            }
        }
    }

    /**
     * 解析频道帖子流时间线 + 写权限/加入状态/搜索分享字段。
     * owner / admin 可发帖；非管理员只读。
     */
    fun parseChannelPosts(body: String, channelId: String, myUserId: String): ChannelTimeline {
        // A missing posts array gives an empty timeline, but the channel fields are still read
        // from the top-level object.
        val json = JSONObject(body)
        val arr = json.optJSONArray("posts") ?: JSONArray()
        val msgs = buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Posts flagged deleted are dropped before parsing, so they never reach the
                // timeline.
                if (o.optBoolean("deleted", false)) continue
                add(parseChannelPost(o, channelId, myUserId))
            }
        }
        // ownerId may be numeric, so it is turned into text before it is compared with myUserId.
        val ownerId = (json.opt("ownerId")?.toString()).orEmpty()
        val admin = json.optBoolean("admin", false)
        // A blank ownerId never matches, even when myUserId is also blank.
        val channelOwner = ownerId.isNotBlank() && ownerId == myUserId
        // An owner who is also flagged admin gets channelAdmin=false, so the two roles never both
        // hold. numId treats "0" and "null" as absent and returns "" for them. A missing
        // commentsEnabled means comments are on.
        val canPost = admin || channelOwner
        // 字段缺失时按 joined=true、locked=false、公开处理。
        return ChannelTimeline(
            messages = msgs,
            canPost = canPost,
            joined = if (json.has("joined")) json.optBoolean("joined", false) else true,
            locked = json.optBoolean("system", false) || json.optBoolean("locked", false),
            title = json.optString("title"),
            isPublic = json.optString("visibility") != "private",
            subscriberCount = json.optInt("subscriberCount", 0),
            handle = json.optString("username").ifBlank { json.optString("publicId") },
            numId = json.opt("numId")?.toString()?.takeIf { it.isNotBlank() && it != "0" && it != "null" }
                .orEmpty(),
            system = json.optBoolean("system", false),
            channelOwner = channelOwner,
            channelAdmin = admin && !channelOwner,
            membersCanInvite = json.optBoolean("membersCanInvite", false),
            commentsEnabled = if (json.has("commentsEnabled")) json.optBoolean("commentsEnabled", true) else true
        )
    }

    /**
     * A blank body falls back to "text". The base message and the post's media object go to
     * MessageWire.fromChannelMedia, and its result is what is returned.
     */
    fun parseChannelPost(o: JSONObject, channelId: String, myUserId: String): ChatMessageDto {
        val authorId = (o.opt("authorId")?.toString()).orEmpty()
        val bodyText = o.optString("body").ifBlank { o.optString("text") }
        return ChatMessageDto(
            id = o.optString("id"),
            dialogId = channelId,
            fromId = authorId,
            fromName = o.optString("author").ifBlank { o.optString("fromName") },
            text = bodyText,
            createdAt = o.optString("createdAt"),
            mine = authorId.isNotBlank() && authorId == myUserId,
            commentCount = o.optInt("commentCount", 0).coerceAtLeast(0),
            // 浏览量：缺失时为 0，负数归零。
            views = o.optInt("views", 0).coerceAtLeast(0)
        ).let { MessageWire.fromChannelMedia(MessageWire.mediaObject(o), bodyText, it) }
    }

    /** 解析单条频道评论；作者名缺失时退到 authorName。 */
    fun parseChannelComment(o: JSONObject, channelId: String, myUserId: String): ChatMessageDto {
        // Unlike posts, there is no fallback from body to text, and commentCount and views keep
        // their defaults.
        val authorId = (o.opt("authorId")?.toString()).orEmpty()
        val bodyText = o.optString("body")
        return ChatMessageDto(
            id = o.optString("id"),
            dialogId = channelId,
            fromId = authorId,
            fromName = o.optString("author").ifBlank { o.optString("authorName") },
            text = bodyText,
            createdAt = o.optString("createdAt"),
            mine = authorId.isNotBlank() && authorId == myUserId
        ).let { MessageWire.fromChannelMedia(MessageWire.mediaObject(o), bodyText, it) }
    }

    /**
     * A missing "messages" array gives an empty list; entries that are not objects are skipped.
     */
    fun parseMessages(body: String, myUserId: String): List<ChatMessageDto> {
        val array = JSONObject(body).optJSONArray("messages") ?: JSONArray()
        return buildList(array.length()) {
            for (i in 0 until array.length()) {
                val o = array.optJSONObject(i) ?: continue
                add(parseOneMessage(o, myUserId))
            }
        }
    }

    /**
     * mine needs a non-blank fromId equal to myUserId, so messages with no sender are never marked
     * as mine.
     */
    fun parseOneMessage(o: JSONObject, myUserId: String): ChatMessageDto {
        val fromId = (o.opt("fromId")?.toString()).orEmpty()
        return ChatMessageDto(
            id = o.optString("id"),
            dialogId = o.optString("dialogId"),
            fromId = fromId,
            fromName = o.optString("fromName"),
            text = o.optString("text"),
            createdAt = o.optString("createdAt"),
            mine = fromId.isNotBlank() && fromId == myUserId
        )
    }

    /**
     * 频道帖子流时间线投影：帖子列表 + 写权限 + 加入/锁定状态；
     * 以及搜索/分享/管理所需的频道字段（公私可见、订阅数、@handle、numId、
     * 系统频道、owner/admin 角色、管理设置）。
     */
    data class ChannelTimeline(
        val messages: List<ChatMessageDto>,
        val canPost: Boolean,
        val joined: Boolean,
        val locked: Boolean,
        // ── 频道身份（标题/公私可见/订阅数/@handle/numId/系统/角色/设置）──
        val title: String = "",
        val isPublic: Boolean = true,
        val subscriberCount: Int = 0,
        val handle: String = "",
        /** 频道号，可能为空。 */
        val numId: String = "",
        val system: Boolean = false,
        val channelOwner: Boolean = false,
        val channelAdmin: Boolean = false,
        val membersCanInvite: Boolean = false,
        val commentsEnabled: Boolean = true
    )

    /**
     * titleOf lets the caller override the display title; the sort order and the deleted-account
     * check both use the overridden title.
     */
    fun parseContactsFromDialogs(
        dialogs: List<DialogDto>,
        selfJid: String = "",
        titleOf: (DialogDto) -> String = { it.title }
    ): List<ContactRow> {
        // The collators and comparators are created anew on each call and are not shared.
        val zhCollator = Collator.getInstance(Locale.CHINESE)
        // PRIMARY strength ignores case and accent differences, so "alice" and "Alice" tie here
        // and are then ordered by the Chinese collator.
        val enCollator = Collator.getInstance(Locale.ENGLISH).apply {
            strength = Collator.PRIMARY
        }
        val zhComparator = Comparator<ContactRow> { a, b -> zhCollator.compare(a.title, b.title) }
        val enThenZhComparator = Comparator<ContactRow> { a, b ->
            val en = enCollator.compare(a.title, b.title)
            if (en != 0) en else zhCollator.compare(a.title, b.title)
        }
        // This strips any resource after "/" and lowercases: "Me@Host/phone" becomes "me@host".
        val selfBare = selfJid.substringBefore("/").lowercase()
        // 好友：普通单聊，排除系统会话、陌生人、好友申请入口、已注销账号和自己。
        val friends = dialogs.asSequence()
            .filter {
                // Self is matched on peer, or on id when peer is blank, compared in lowercase; a
                // blank selfJid turns the self check off.
                it.kind == "chat" &&
                    !it.system &&
                    !it.stranger &&
                    it.id != "friend-requests" &&
                    it.title != "已注销账号" &&
                    (selfBare.isBlank() || it.peer.ifBlank { it.id }.lowercase() != selfBare)
            }
            .map {
                // titleOf may return a different title from the dialog's own, which is why the
                // deleted-account check runs again after this map.
                ContactRow(
                    id = it.id,
                    title = titleOf(it),
                    subtitle = "好友",
                    kind = "friend",
                    peer = it.peer.ifBlank { it.id },
                    avatar = it.avatar,
                    planKey = it.planKey,
                    // 与会话列表使用同一头像 seed。
                    seed = DialogList.avatarSeed(it)
                )
            }
            .filter { it.title != "已注销账号" }
            // 先按英文 collator（PRIMARY 强度）比较，相等时再按中文 collator 比较。
            .sortedWith(enThenZhComparator)
            .toList()
        // Groups skip the system and stranger filters that apply to friends, and are sorted by the
        // Chinese collator alone.
        val groups = dialogs.asSequence()
            .filter { it.kind == "group" }
            .map {
                ContactRow(
                    id = it.id, title = titleOf(it), subtitle = if (it.isPublic) "公开群" else "群聊", kind = "group",
                    peer = it.peer, avatar = it.avatar, seed = DialogList.avatarSeed(it)
                )
            }
            .sortedWith(zhComparator)
            .toList()
        // The subtitle shows "@handle" when a handle exists and "频道" otherwise.
        val channels = dialogs.asSequence()
            .filter { it.kind == "channel" }
            .map {
                ContactRow(
                    id = it.id, title = titleOf(it), subtitle = if (it.handle.isNotBlank()) "@${it.handle}" else "频道", kind = "channel",
                    peer = it.peer, avatar = it.avatar, seed = DialogList.avatarSeed(it)
                )
            }
            .sortedWith(zhComparator)
            .toList()
        // The result is friends first, then groups, then channels; dialogs of any other kind
        // appear in none of the three sections.
        return friends + groups + channels
    }

    /** 错误码 → 给用户看的中文文案，由 hintForError 查表。 */
    private val ERROR_HINTS: Map<String, String> = mapOf(
        "weak-password" to "密码不符合要求",
        "exists" to "这个邮箱已经注册，请切换到登录",
        "bad-credentials" to "邮箱或密码不正确",
        "bad-otp" to "验证码不正确",
        "bad-totp" to "动态验证码不正确",
        "bad-backup" to "备份码不正确或已使用",
        "totp-required" to "请填写动态验证码或备份码",
        "expired" to "验证码已超过 10 分钟",
        "too-many" to "验证码错误次数过多，请重新获取",
        "unknown-email" to "这个邮箱还没有注册",
        "suspended" to "此帐号已被停用",
        "xmpp" to "暂时无法连接消息服务，账号没有登录",
        "db" to "服务暂时不可用，请稍后再试"
    )

    /** 按给定容量预分配的 buildList。 */
    private inline fun <T> buildList(capacity: Int, builderAction: MutableList<T>.() -> Unit): List<T> =
        ArrayList<T>(capacity.coerceAtLeast(0)).apply(builderAction)
}
