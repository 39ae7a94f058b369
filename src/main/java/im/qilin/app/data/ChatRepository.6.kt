package im.qilin.app.data

import java.nio.charset.StandardCharsets
import org.json.JSONObject

class ChatRepository(
    private val api: ApiClient,
    private val store: SessionStore,
) {
    fun fetchGroupMeta(dialogId: String): GroupMeta? {
        val s = store.session ?: return null
        val peer = groupKey(dialogId)
        if (peer.isBlank()) return null
        val pv = peekPreview(dialogId)
        // Any thrown error, including a malformed body, becomes null here, so the code below falls
        // back to the cached preview.
        val net = runCatching {
            val r = api.request(
                "GET",
                "/v1/groups/card?peer=" + java.net.URLEncoder.encode(peer, StandardCharsets.UTF_8.name()),
                token = s.token,
            )
            // Card forbidden: build a minimal meta from the cached preview.
            if (r.status == 403) {
                // A 403 still counts as a known answer: the group is reported as not joined and
                // not public, with preview values or empty defaults.
                return@runCatching GroupMeta(
                    joined = false,
                    isPublic = false,
                    memberCount = pv?.memberCount ?: 0,
                    title = pv?.title ?: "",
                    about = pv?.about ?: "",
                    handle = pv?.handle ?: "",
                    numId = pv?.numId ?: "",
                    ownerId = pv?.ownerId ?: "",
                    known = true,
                )
            }
            if (!r.ok) return@runCatching null
            JSONObject(r.body).let {
                // If the card has no owner, the preview's owner is used, so the ownership checks
                // below can still succeed offline-cached.
                val ownerId = jsonId(it, "ownerId").ifBlank { pv?.ownerId.orEmpty() }
                val isOwner = ownerId.isNotBlank() && ownerId == s.userId
                // Only an admin who is not the owner is flagged ownerOnly. The owner never is,
                // even if "admin" is also set.
                val ownerOnly = it.optBoolean("admin", false) && !isOwner
                // canManage is true for the owner, or when either "canManage" or "admin" is set.
                GroupMeta(
                    joined = if (it.has("joined")) it.optBoolean("joined", false) else false,
                    isPublic = it.optBoolean("public", false),
                    memberCount = it.optInt("memberCount", pv?.memberCount ?: 0),
                    title = it.optString("title").ifBlank { pv?.title.orEmpty() },
                    ownerOnly = ownerOnly,
                    about = it.optString("about").ifBlank { pv?.about.orEmpty() },
                    handle = it.optString("publicId").ifBlank { it.optString("handle") }
                        .ifBlank { pv?.handle.orEmpty() },
                    numId = jsonId(it, "numId").ifBlank { pv?.numId.orEmpty() },
                    avatar = it.optString("avatar"),
                    ownerId = ownerId,
                    canManage = isOwner || it.optBoolean("canManage", false) || it.optBoolean("admin", false),
                    membersCanInvite = it.optBoolean("membersCanInvite", false),
                    muteUntil = it.optString("muteUntil"),
                    myMuteUntil = it.optString("myMuteUntil"),
                    known = true,
                )
            }
        }.getOrNull()
        // With a preview, an unknown membership is treated as joined but marked not known. Without
        // one, the result is not joined, not public, with zero members.
        val meta = net ?: if (pv != null) GroupMeta(
            isPublic = pv.isPublic,
            memberCount = pv.memberCount,
            title = pv.title,
            about = pv.about,
            handle = pv.handle,
            numId = pv.numId,
            ownerId = pv.ownerId,
            joined = pv.joined ?: true,
            known = pv.joined != null,
        ) else GroupMeta(joined = false, isPublic = false, memberCount = 0)
        if (net == null && pv != null) {
            return meta.copy(
                title = meta.title.ifBlank { pv.title },
                about = meta.about.ifBlank { pv.about },
                handle = meta.handle.ifBlank { pv.handle },
                numId = meta.numId.ifBlank { pv.numId },
            )
        }
        return meta
    }

    fun fetchChannelMeta(channelId: String): ChannelMeta? {
        val s = store.session ?: return null
        return try {
            val r = api.request(
                "GET",
                "/v1/channels/card?id=" + java.net.URLEncoder.encode(channelId, StandardCharsets.UTF_8.name()),
                token = s.token,
            )
            // A 403 gives a non-null "not joined, not public" result, unlike other failures, which
            // give null.
            if (r.status == 403) return ChannelMeta(joined = false, isPublic = false)
            if (!r.ok) return null
            val o = JSONObject(r.body)
            val pv = peekPreview(channelId)
            val ownerId = jsonId(o, "ownerId")
            val isOwner = ownerId.isNotBlank() && ownerId == s.userId
            // Membership comes first from the server flag, then from the preview (unknown counts
            // as joined), and otherwise defaults to true.
            val joined = if (o.has("joined")) {
                o.optBoolean("joined", false)
            } else if (pv != null) {
                pv.joined != false
            } else {
                true
            }
            // The channel is public unless "public" is false or visibility is "private". The
            // subscriber count falls back to "memberCount", then 0.
            ChannelMeta(
                joined = joined,
                isPublic = o.optBoolean("public", true) &&
                    o.optString("visibility") != "private",
                subscriberCount = o.optInt("subscriberCount", o.optInt("memberCount", 0)),
                title = o.optString("title").ifBlank { pv?.title.orEmpty() },
                about = o.optString("about").ifBlank { pv?.about.orEmpty() },
                handle = o.optString("username")
                    .ifBlank { o.optString("publicId") }
                    .ifBlank { o.optString("handle") }
                    .ifBlank { pv?.handle.orEmpty() },
                numId = jsonId(o, "numId").ifBlank { pv?.numId.orEmpty() },
                avatar = o.optString("avatar"),
                locked = o.optBoolean("locked", false),
                system = o.optBoolean("system", false),
                signMessages = o.optBoolean("admin", false) && !isOwner,
                ownerId = ownerId,
                canManage = o.optBoolean("canManage", false) || isOwner,
                membersCanInvite = o.optBoolean("membersCanInvite", false),
                commentsEnabled = if (o.has("commentsEnabled")) {
                    o.optBoolean("commentsEnabled", true)
                } else {
                    true
                },
            )
        } catch (e: Exception) {
            null
        }
    }

    fun isSelfPeer(jid: String): Boolean {
        // Only the local part is compared, ignoring case, so "Al@a/x" matches "al@b". With no
        // session, nothing matches.
        val mine = store.session?.jid?.substringBefore("/")?.substringBefore("@").orEmpty()
        val p = jid.substringBefore("/").substringBefore("@")
        return mine.isNotBlank() && mine.equals(p, ignoreCase = true)
    }

    fun selfUserId(): String = store.session?.userId.orEmpty()

    /**
     * The result is null when there is no session, the jid is blank, or the request fails. A
     * missing "friend" field reads as false.
     */
    fun friendRelation(jid: String): Boolean? {
        val s = store.session ?: return null
        val peer = jid.substringBefore("/").trim()
        if (peer.isBlank()) return null
        return runCatching {
            val r = api.request(
                "GET",
                "/v1/friends/relation?jid=" + java.net.URLEncoder.encode(peer, StandardCharsets.UTF_8.name()),
                token = s.token,
            )
            if (!r.ok) return@runCatching null
            JSONObject(r.body).optBoolean("friend", false)
        }.getOrNull()
    }

    /**
     * An unknown relation counts as not a friend.
     */
    fun isFriendJid(jid: String): Boolean = friendRelation(jid) == true

    fun isBlockedByMe(jid: String): Boolean {
        val s = store.session ?: return false
        // This compares the whole bare jid, lowercased, unlike isSelfPeer, which compares only the
        // local part.
        val peer = jid.substringBefore("/").lowercase()
        if (peer.isBlank()) return false
        return runCatching {
            val r = api.request("GET", "/v1/blocks", token = s.token)
            // Any failure reports not blocked.
            if (!r.ok) return@runCatching false
            val arr = JSONObject(r.body).optJSONArray("blocked") ?: return@runCatching false
            var found = false
            for (i in 0 until arr.length()) {
                val j = arr.optJSONObject(i)?.optString("jid").orEmpty()
                    .substringBefore("/").lowercase()
                if (j == peer) {
                    found = true
                    break
                }
            }
            found
        }.getOrDefault(false)
    }

}
