// Small working replacement of Qilin's REST server for local runs and tests: groups, channels and chatrooms.
package qilin.stub

import org.json.JSONObject

private fun groupOf(peer: String): Group =
    Store.groups[peer.trim().removePrefix("group-").substringBefore('@')] ?: fail(404, "not-found", "群不存在")

private fun channelOf(id: String): Channel = Store.channels[id.trim()] ?: fail(404, "not-found", "频道不存在")

private fun roomOf(id: String): Chatroom = Store.chatrooms[id.trim().substringBefore('@')] ?: fail(404, "not-found", "聊天室不存在")

private fun muteText(until: Long?): String = when {
    until == null || until < now() -> ""
    until == Long.MAX_VALUE -> "forever"
    else -> iso(until)
}

private fun membership(u: User, g: Group) =
    Xmpp.headline(u.jid, "qilin-membership:" + obj("kind" to "group", "id" to g.jid, "title" to g.title, "public" to g.isPublic))

private fun addMember(g: Group, u: User): Boolean {
    if (!g.members.add(u.id)) return false
    Xmpp.affiliate(g.jid, u.jid, "member")
    membership(u, g)
    return true
}

private fun removeMember(g: Group, id: Long) {
    g.members.remove(id); g.admins.remove(id); g.mutes.remove(id)
    Xmpp.affiliate(g.jid, "u$id@$DOMAIN", if (g.isPublic) "none" else "outcast")
    Xmpp.role(g.jid, id, "none")
}

private fun roomAvatar(kind: String, id: String, dialogId: String, avatar: String, to: Collection<Long>) {
    val text = "qilin-room:" + obj("kind" to kind, "id" to id, "dialogId" to dialogId, "avatar" to avatar)
    to.forEach { Xmpp.headline("u$it@$DOMAIN", text) }
}

private fun memberList(c: Call, ids: Collection<Long>, owner: Long, admins: Set<Long>, canManage: Boolean): JSONObject {
    val q = c.q("q").trim(); val off = c.qi("offset", 0); val lim = c.qi("limit", 30)
    val all = ids.mapNotNull { Store.users[it] }.filter { q.isEmpty() || it.displayName.contains(q, true) || it.publicId.contains(q, true) }
        .sortedBy { if (it.id == owner) 0 else if (it.id in admins) 1 else 2 }
    return obj("members" to arr(all.drop(off).take(lim).map { u ->
        u.brief().put("name", u.displayName).put("owner", u.id == owner).put("admin", u.id in admins || u.id == owner)
    }), "memberCount" to ids.size, "hasMore" to (all.size > off + lim), "canManage" to canManage)
}

private fun target(c: Call, members: Collection<Long>): User {
    val id = c.body.opt("userId")?.toString()?.removePrefix("u")?.substringBefore('@')?.toLongOrNull() ?: fail(400, "bad-user")
    if (id !in members) fail(404, "not-found", "成员不存在")
    return Store.user(id)
}

private fun postJson(p: Post, ch: Channel) = obj("id" to p.id, "authorId" to p.authorId, "author" to Store.users[p.authorId]?.displayName,
    "body" to p.body, "createdAt" to iso(p.createdAt), "deleted" to p.deleted, "commentCount" to p.comments.size,
    "views" to p.viewers.size, "media" to p.media, "seq" to p.seq, "channelId" to ch.id)

private fun channelNotice(ch: Channel, p: Post, kind: String) {
    val j = postJson(p, ch).put("postId", p.id).put("kind", kind).put("at", iso(p.createdAt))
    ch.subscribers.forEach { Xmpp.headline("u$it@$DOMAIN", "qilin-channel:$j") }
}

private fun channelMeta(ch: Channel, me: Long) = obj("joined" to (me in ch.subscribers), "public" to (ch.visibility == "public"),
    "visibility" to ch.visibility, "subscriberCount" to ch.subscribers.size, "memberCount" to ch.subscribers.size, "title" to ch.title,
    "about" to ch.about, "username" to ch.username, "numId" to ch.numId, "avatar" to ch.avatar, "locked" to ch.locked, "system" to ch.system,
    "admin" to ch.canManage(me), "ownerId" to ch.ownerId, "canManage" to ch.canManage(me), "membersCanInvite" to ch.membersCanInvite,
    "commentsEnabled" to ch.commentsEnabled, "id" to ch.id)

fun chatroomJson(r: Chatroom, me: Long) = obj("id" to r.id, "jid" to r.jid, "kind" to "chatroom", "numId" to r.numId.toString(),
    "publicId" to r.publicId, "ownerId" to r.ownerId, "title" to r.title, "avatar" to r.avatar, "topic" to r.topic, "about" to r.about,
    "canManage" to (r.ownerId == me || me in r.admins), "myMuteUntil" to muteText(r.mutes[me]).ifEmpty { null },
    "historyClearedAt" to r.historyClearedAt.ifEmpty { null })

fun groupCard(g: Group, me: Long) = obj("id" to g.key, "jid" to g.jid, "joined" to (me in g.members), "public" to g.isPublic,
    "memberCount" to g.members.size, "title" to g.title, "admin" to g.canManage(me), "canManage" to g.canManage(me), "about" to g.about,
    "publicId" to g.publicId, "numId" to g.numId, "avatar" to g.avatar, "ownerId" to g.ownerId, "membersCanInvite" to g.membersCanInvite,
    "muteUntil" to if (g.muteAll) "forever" else "", "myMuteUntil" to muteText(g.mutes[me]))

fun roomRoutes() {
    Xmpp.isMuted = { room, id ->
        val until = Store.groups[room.substringBefore('@')]?.takeIf { room.endsWith("@$CONF") }
            ?.let { g -> if (g.muteAll && !g.canManage(id)) Long.MAX_VALUE else g.mutes[id] }
            ?: Store.chatrooms[room.substringBefore('@')]?.mutes?.get(id)
        until != null && until > now()
    }
    // ---- groups
    route("POST", "/v1/groups") { c ->
        val me = c.me; val key = c.s("id").substringBefore('@')
        if (!key.matches(Regex("[A-Za-z0-9._-]{1,64}"))) fail(400, "bad-id")
        if (Store.groups.containsKey(key)) fail(409, "taken", "群已存在")
        val pub = c.body.optBoolean("public")
        if (pub) checkHandle(c.s("publicId"), null)
        if (c.s("about").length > 70) fail(400, "too-long", "简介最多 70 字")
        val g = Group(key, c.s("title").ifEmpty { "群聊" }.take(80), pub, me.id, Store.nextId())
        g.publicId = if (pub) c.s("publicId") else ""; g.about = c.s("about")
        g.members += me.id
        Store.groups[key] = g
        Xmpp.createRoom(g.jid, g.title, !pub, me.jid)
        membership(me, g)
        val list = c.body.optJSONArray("members")
        for (i in 0 until (list?.length() ?: 0)) Store.userByJid(list!!.optString(i))?.let { if (Store.areFriends(me.id, it.id)) addMember(g, it) }
        c.status = 201
        obj("id" to "group-$key", "jid" to g.jid, "numId" to g.numId)
    }
    route("PATCH", "/v1/groups") { c ->
        val me = c.me; val g = groupOf(c.s("id")); val b = c.body
        if (!g.canManage(me.id)) fail(403, "forbidden", "没有权限")
        if (b.has("publicId") && g.isPublic) c.s("publicId").let { if (!it.equals(g.publicId, true)) checkHandle(it, g); g.publicId = it }
        if (b.has("title")) c.s("title").let { if (it.isNotEmpty()) g.title = it.take(80) }
        if (b.has("about")) c.s("about").let { if (it.length > 70) fail(400, "too-long", "简介最多 70 字"); g.about = it }
        if (b.has("membersCanInvite")) g.membersCanInvite = b.optBoolean("membersCanInvite")
        if (b.has("avatar")) { g.avatar = c.s("avatar"); roomAvatar("group", g.jid, "group-${g.key}", g.avatar, g.members) }
        groupCard(g, me.id)
    }
    route("GET", "/v1/groups/card") { c ->
        val me = c.me; val g = groupOf(c.q("peer"))
        if (!g.isPublic && me.id !in g.members) fail(403, "forbidden", "私有群")
        groupCard(g, me.id)
    }
    route("GET", "/v1/groups/members") { c ->
        val me = c.me; val g = groupOf(c.q("peer"))
        if (!g.isPublic && me.id !in g.members) fail(403, "forbidden", "私有群")
        memberList(c, g.members, g.ownerId, g.admins, g.canManage(me.id))
    }
    route("POST", "/v1/groups/join") { c ->
        val me = c.me; val g = groupOf(c.s("id"))
        if (!g.isPublic && me.id !in g.members) fail(403, "forbidden", "私有群需要邀请")
        if (addMember(g, me)) c.status = 201
        groupCard(g, me.id)
    }
    route("POST", "/v1/groups/leave") { c ->
        val me = c.me; val g = groupOf(c.s("id"))
        if (me.id !in g.members) fail(409, "not-member", "不在群里")
        if (g.ownerId == me.id) fail(409, "owner", "群主不能退群，请解散")
        g.members.remove(me.id); g.admins.remove(me.id)
        Xmpp.affiliate(g.jid, me.jid, "none")
        obj("ok" to true)
    }
    route("POST", "/v1/groups/invite") { c ->
        val me = c.me; val g = groupOf(c.s("id"))
        if (me.id !in g.members || !(g.membersCanInvite || g.canManage(me.id))) fail(403, "forbidden", "没有权限邀请")
        val peers = c.body.optJSONArray("peers")
        val added = (0 until (peers?.length() ?: 0)).mapNotNull { Store.userByJid(peers!!.optString(it)) }
            .filter { Store.areFriends(me.id, it.id) && !Store.blocked(it.id, me.id) && addMember(g, it) }
        obj("added" to arr(added.map { obj("jid" to it.jid, "displayName" to it.displayName) }))
    }
    route("POST", "/v1/groups/{key}/invites") { c ->
        val me = c.me; val g = groupOf(c.p("key")); val u = Store.userByJid(c.s("peer")) ?: fail(404, "not-found", "用户不存在")
        if (me.id !in g.members || !(g.membersCanInvite || g.canManage(me.id))) fail(403, "forbidden", "没有权限邀请")
        val token = g.invites.entries.firstOrNull { it.value == u.id }?.key ?: Crypto.token(12).also { g.invites[it] = u.id }
        obj("already" to (u.id in g.members), "peer" to obj("jid" to u.jid, "displayName" to u.displayName), "token" to token,
            "title" to g.title, "path" to "/gi/$token", "about" to g.about, "avatar" to g.avatar, "groupId" to g.key, "memberCount" to g.members.size)
    }
    route("POST", "/v1/groups/invites/accept") { c ->
        val me = c.me
        val g = Store.groups.values.firstOrNull { it.invites[c.s("token")] != null } ?: fail(404, "not-found", "邀请无效")
        if (g.invites[c.s("token")] != me.id) fail(403, "forbidden", "这不是给你的邀请")
        g.invites.remove(c.s("token"))
        val already = !addMember(g, me)
        obj("id" to g.key, "jid" to g.jid, "title" to g.title, "public" to g.isPublic, "already" to already)
    }
    route("POST", "/v1/groups/admins") { c ->
        val me = c.me; val g = groupOf(c.s("id"))
        if (g.ownerId != me.id) fail(403, "forbidden", "只有群主可以设置管理员")
        val t = target(c, g.members)
        if (t.id == g.ownerId) fail(400, "self")
        if (c.body.optBoolean("admin")) g.admins += t.id else g.admins -= t.id
        Xmpp.affiliate(g.jid, t.jid, if (c.body.optBoolean("admin")) "admin" else "member")
        obj("targetName" to t.displayName)
    }
    route("POST", "/v1/groups/kick") { c ->
        val me = c.me; val g = groupOf(c.s("id"))
        val t = target(c, g.members)
        if (!g.canManage(me.id) || t.id == g.ownerId || (t.id in g.admins && me.id != g.ownerId)) fail(403, "forbidden", "没有权限")
        removeMember(g, t.id)
        obj("targetName" to t.displayName)
    }
    route("POST", "/v1/groups/mute") { c ->
        val me = c.me; val g = groupOf(c.s("id"))
        if (!g.canManage(me.id)) fail(403, "forbidden", "没有权限")
        g.muteAll = c.body.optBoolean("muted")
        g.members.filter { !g.canManage(it) }.forEach { Xmpp.role(g.jid, it, if (g.muteAll) "visitor" else "participant") }
        obj("muteUntil" to if (g.muteAll) "forever" else "")
    }
    route("POST", "/v1/groups/member-mute") { c ->
        val me = c.me; val g = groupOf(c.s("id"))
        val t = target(c, g.members)
        if (!g.canManage(me.id) || g.canManage(t.id) && me.id != g.ownerId || t.id == g.ownerId) fail(403, "forbidden", "没有权限")
        val minutes = c.body.optLong("minutes", 0)
        val forever = c.body.optBoolean("forever") || minutes < 0
        val label = when {
            forever -> { g.mutes[t.id] = Long.MAX_VALUE; "永久禁言" }
            minutes > 0 -> { g.mutes[t.id] = now() + minutes * 60_000; "禁言 $minutes 分钟" }
            else -> { g.mutes.remove(t.id); "解除禁言" }
        }
        Xmpp.role(g.jid, t.id, if (g.mutes.containsKey(t.id)) "visitor" else "participant")
        obj("targetName" to t.displayName, "label" to label, "muteUntil" to muteText(g.mutes[t.id]))
    }
    route("GET", "/v1/groups/pin") { c ->
        val me = c.me; val g = groupOf(c.q("peer"))
        if (me.id !in g.members) fail(403, "forbidden")
        obj("pinned" to g.pin)
    }
    route("POST", "/v1/groups/pin") { c ->
        val me = c.me; val g = groupOf(c.s("peer"))
        if (!g.canManage(me.id)) fail(403, "forbidden", "没有权限")
        g.pin = obj("originId" to c.s("originId"), "preview" to c.s("preview").take(200), "by" to me.id, "at" to iso())
        obj("pinned" to g.pin)
    }
    route("DELETE", "/v1/groups/pin") { c ->
        val me = c.me; val g = groupOf(c.s("peer"))
        if (!g.canManage(me.id)) fail(403, "forbidden", "没有权限")
        g.pin = null
        obj("pinned" to null)
    }
    route("POST", "/v1/groups/dissolve") { c ->
        val me = c.me; val g = groupOf(c.s("id"))
        if (g.ownerId != me.id) fail(403, "forbidden", "只有群主可以解散")
        Store.groups.remove(g.key)
        Xmpp.destroy(g.jid)
        obj("ok" to true)
    }

    // ---- channels
    route("GET", "/v1/channels") { c ->
        val me = c.me
        obj("channels" to arr(Store.channels.values.filter { me.id in it.subscribers }.map { ch ->
            val last = ch.posts.lastOrNull { !it.deleted }
            val read = ch.readAt[me.id] ?: 0
            obj("id" to ch.id, "title" to ch.title, "last" to last?.body.orEmpty(), "lastAt" to last?.let { iso(it.createdAt) }.orEmpty(),
                "lastFrom" to last?.let { Store.users[it.authorId]?.displayName }.orEmpty(),
                "unread" to ch.posts.count { !it.deleted && it.createdAt > read && it.authorId != me.id },
                "visibility" to ch.visibility, "avatar" to ch.avatar, "username" to ch.username, "system" to ch.system)
        }))
    }
    route("POST", "/v1/channels") { c ->
        val me = c.me
        checkHandle(c.s("username"), null)
        if (c.s("about").length > 70) fail(400, "too-long", "简介最多 70 字")
        val num = Store.nextId()
        val ch = Channel("channel-$num", c.s("title").ifEmpty { "频道" }.take(80),
            if (c.s("visibility") == "private") "private" else "public", me.id, num)
        ch.username = c.s("username"); ch.about = c.s("about"); ch.subscribers += me.id
        Store.channels[ch.id] = ch
        c.status = 201
        obj("id" to ch.id, "numId" to num)
    }
    route("PATCH", "/v1/channels") { c ->
        val me = c.me; val ch = channelOf(c.s("id")); val b = c.body
        if (!ch.canManage(me.id)) fail(403, "forbidden", "没有权限")
        if (b.has("username")) c.s("username").let { if (!it.equals(ch.username, true)) checkHandle(it, ch); ch.username = it }
        if (b.has("title")) c.s("title").let { if (it.isNotEmpty()) ch.title = it.take(80) }
        if (b.has("about")) c.s("about").let { if (it.length > 70) fail(400, "too-long", "简介最多 70 字"); ch.about = it }
        if (b.has("commentsEnabled")) ch.commentsEnabled = b.optBoolean("commentsEnabled")
        if (b.has("membersCanInvite")) ch.membersCanInvite = b.optBoolean("membersCanInvite")
        if (b.has("avatar")) { ch.avatar = c.s("avatar"); roomAvatar("channel", ch.id, ch.id, ch.avatar, ch.subscribers) }
        channelMeta(ch, me.id)
    }
    route("GET", "/v1/channels/card") { c ->
        val me = c.me; val ch = channelOf(c.q("id"))
        if (ch.visibility == "private" && me.id !in ch.subscribers) fail(403, "forbidden", "私有频道")
        channelMeta(ch, me.id)
    }
    route("GET", "/v1/channels/members") { c ->
        val me = c.me; val ch = channelOf(c.q("peer"))
        if (ch.visibility == "private" && me.id !in ch.subscribers) fail(403, "forbidden", "私有频道")
        memberList(c, ch.subscribers, ch.ownerId, ch.admins, ch.canManage(me.id))
    }
    route("POST", "/v1/channels/admins") { c ->
        val me = c.me; val ch = channelOf(c.s("id"))
        if (ch.ownerId != me.id) fail(403, "forbidden", "只有频道主可以设置管理员")
        val t = target(c, ch.subscribers)
        if (c.body.optBoolean("admin")) ch.admins += t.id else ch.admins -= t.id
        obj("targetName" to t.displayName)
    }
    route("POST", "/v1/channels/kick") { c ->
        val me = c.me; val ch = channelOf(c.s("id")); val t = target(c, ch.subscribers)
        if (!ch.canManage(me.id) || t.id == ch.ownerId || (t.id in ch.admins && me.id != ch.ownerId)) fail(403, "forbidden", "没有权限")
        ch.subscribers.remove(t.id); ch.admins.remove(t.id)
        obj("targetName" to t.displayName)
    }
    route("POST", "/v1/channels/dissolve") { c ->
        val me = c.me; val ch = channelOf(c.s("id"))
        if (ch.ownerId != me.id) fail(403, "forbidden", "只有频道主可以解散")
        Store.channels.remove(ch.id)
        obj("ok" to true)
    }
    route("GET", "/v1/channels/{id}/posts") { c ->
        val me = c.me; val ch = channelOf(c.p("id"))
        if (ch.visibility == "private" && me.id !in ch.subscribers) fail(403, "forbidden", "私有频道")
        channelMeta(ch, me.id).put("posts", arr(ch.posts.takeLast(c.qi("limit", 50)).map { postJson(it, ch) }))
    }
    route("POST", "/v1/channels/{id}/posts") { c ->
        val me = c.me; val ch = channelOf(c.p("id"))
        if (!ch.canManage(me.id) || ch.locked) fail(403, "forbidden", "只有管理员可以发布")
        val pid = c.s("id").ifEmpty { java.util.UUID.randomUUID().toString() }
        ch.posts.firstOrNull { it.id == pid }?.let { return@route postJson(it, ch) }
        if (c.s("body").isEmpty() && !c.body.has("media")) fail(400, "empty", "内容为空")
        val p = Post(pid, me.id, c.body.optString("body"), c.body.opt("media"), ch.posts.size + 1L)
        ch.posts += p
        channelNotice(ch, p, "post")
        c.status = 201
        postJson(p, ch)
    }
    route("DELETE", "/v1/channels/{id}/posts/{postId}") { c ->
        val me = c.me; val ch = channelOf(c.p("id"))
        val p = ch.posts.firstOrNull { it.id == c.p("postId") && !it.deleted } ?: fail(404, "not-found", "内容不存在")
        if (!ch.canManage(me.id)) fail(403, "forbidden", "没有权限")
        p.deleted = true; p.body = ""; p.media = null
        channelNotice(ch, p, "deleted")
        obj("ok" to true)
    }
    route("GET", "/v1/channels/{id}/posts/{postId}/comments") { c ->
        val me = c.me; val ch = channelOf(c.p("id"))
        if (ch.visibility == "private" && me.id !in ch.subscribers) fail(403, "forbidden", "私有频道")
        val p = ch.posts.firstOrNull { it.id == c.p("postId") && !it.deleted } ?: fail(404, "not-found", "内容不存在")
        val off = c.qi("offset", 0); val lim = c.qi("limit", 30)
        obj("comments" to arr(p.comments.drop(off).take(lim)), "commentCount" to p.comments.size, "hasMore" to (p.comments.size > off + lim))
    }
    route("POST", "/v1/channels/{id}/posts/{postId}/comments") { c ->
        val me = c.me; val ch = channelOf(c.p("id"))
        val p = ch.posts.firstOrNull { it.id == c.p("postId") && !it.deleted } ?: fail(404, "not-found", "内容不存在")
        if (me.id !in ch.subscribers) fail(403, "forbidden", "请先加入频道")
        if (!ch.commentsEnabled) fail(403, "forbidden", "评论已关闭")
        if (c.s("body").isEmpty() && !c.body.has("media")) fail(400, "empty", "内容为空")
        val cm = obj("id" to java.util.UUID.randomUUID().toString(), "authorId" to me.id, "author" to me.displayName,
            "body" to c.body.optString("body"), "createdAt" to iso(), "media" to c.body.opt("media"))
        p.comments += cm
        c.status = 201
        obj("comment" to cm, "commentCount" to p.comments.size)
    }
    route("POST", "/v1/channels/{id}/views") { c ->
        val me = c.me; val ch = channelOf(c.p("id")); val ids = c.body.optJSONArray("ids")
        val views = JSONObject()
        for (i in 0 until minOf(ids?.length() ?: 0, 100)) {
            val p = ch.posts.firstOrNull { it.id == ids!!.optString(i) } ?: continue
            if (c.body.optBoolean("increment")) p.viewers += me.id
            views.put(p.id, p.viewers.size)
        }
        obj("views" to views)
    }
    route("POST", "/v1/channels/{id}/read") { c -> channelOf(c.p("id")).readAt[c.me.id] = now(); obj("ok" to true) }
    route("POST", "/v1/channels/{id}/join") { c ->
        val me = c.me; val ch = channelOf(c.p("id"))
        if (ch.visibility == "private" && me.id !in ch.subscribers) fail(403, "forbidden", "私有频道需要邀请")
        if (ch.subscribers.add(me.id)) c.status = 201
        channelMeta(ch, me.id)
    }
    route("POST", "/v1/channels/{id}/leave") { c ->
        val me = c.me; val ch = channelOf(c.p("id"))
        if (ch.ownerId == me.id) fail(409, "owner", "频道主不能退出，请解散")
        ch.subscribers.remove(me.id); ch.admins.remove(me.id)
        obj("ok" to true)
    }
    route("POST", "/v1/channels/{id}/invites") { c ->
        val me = c.me; val ch = channelOf(c.p("id")); val u = Store.userByJid(c.s("peer")) ?: fail(404, "not-found", "用户不存在")
        if (me.id !in ch.subscribers || !(ch.membersCanInvite || ch.canManage(me.id))) fail(403, "forbidden", "没有权限邀请")
        val token = ch.invites.entries.firstOrNull { it.value == u.id }?.key ?: Crypto.token(12).also { ch.invites[it] = u.id }
        obj("already" to (u.id in ch.subscribers), "peer" to obj("jid" to u.jid, "displayName" to u.displayName), "token" to token,
            "title" to ch.title, "path" to "/i/$token", "about" to ch.about, "avatar" to ch.avatar, "channelId" to ch.id,
            "subscriberCount" to ch.subscribers.size)
    }
    route("POST", "/v1/channels/invites/accept") { c ->
        val me = c.me
        val ch = Store.channels.values.firstOrNull { it.invites[c.s("token")] != null } ?: fail(404, "not-found", "邀请无效")
        if (ch.invites[c.s("token")] != me.id) fail(403, "forbidden", "这不是给你的邀请")
        ch.invites.remove(c.s("token"))
        obj("id" to ch.id, "title" to ch.title, "already" to !ch.subscribers.add(me.id))
    }

    // ---- chatrooms
    route("GET", "/v1/chatrooms") { c ->
        val me = c.me; val q = c.q("q").trim(); val off = c.qi("offset", 0); val lim = c.qi("limit", 21).coerceIn(1, 100)
        val all = if (c.q("mine") == "1") Store.chatrooms.values.filter { it.ownerId == me.id || me.id in it.admins }
        else Store.chatrooms.values.filter { q.isEmpty() || it.title.contains(q, true) || it.publicId.equals(q, true) || it.numId.toString() == q }
        obj("rooms" to arr(all.drop(off).take(lim).map { chatroomJson(it, me.id) }))
    }
    route("POST", "/v1/chatrooms") { c ->
        val me = c.me
        val title = c.s("title"); if (title.isEmpty() || title.length > 80) fail(400, "bad-title", "名称需 1–80 字")
        if (c.s("topic").length > 200 || c.s("about").length > 500) fail(400, "too-long", "内容过长")
        checkHandle(c.s("publicId"), null)
        val num = Store.nextId()
        val r = Chatroom("cr$num", title, me.id, num)
        r.publicId = c.s("publicId"); r.topic = c.s("topic"); r.about = c.s("about")
        Store.chatrooms[r.id] = r
        Xmpp.createRoom(r.jid, title, false, me.jid)
        c.status = 201
        chatroomJson(r, me.id)
    }
    route("GET", "/v1/chatrooms/{id}") { c -> chatroomJson(roomOf(c.p("id")), c.me.id) }
    route("PATCH", "/v1/chatrooms/{id}") { c ->
        val me = c.me; val r = roomOf(c.p("id")); val b = c.body
        if (r.ownerId != me.id && me.id !in r.admins) fail(403, "forbidden", "没有权限")
        if (b.has("publicId")) c.s("publicId").let { if (!it.equals(r.publicId, true)) checkHandle(it, r); r.publicId = it }
        if (b.has("title")) c.s("title").let { if (it.isEmpty() || it.length > 80) fail(400, "bad-title", "名称需 1–80 字"); r.title = it }
        if (b.has("topic")) r.topic = c.s("topic").take(200)
        if (b.has("about")) r.about = c.s("about").take(500)
        chatroomJson(r, me.id)
    }
    route("DELETE", "/v1/chatrooms/{id}") { c ->
        val me = c.me; val r = roomOf(c.p("id"))
        if (r.ownerId != me.id) fail(403, "forbidden", "只有房主可以解散")
        Store.chatrooms.remove(r.id)
        Xmpp.destroy(r.jid)
        obj("ok" to true)
    }
    route("POST", "/v1/chatrooms/{id}/avatar") { c ->
        val me = c.me; val r = roomOf(c.p("id"))
        if (r.ownerId != me.id && me.id !in r.admins) fail(403, "forbidden", "没有权限")
        val bytes = runCatching { java.util.Base64.getMimeDecoder().decode(c.s("image").substringAfter("base64,")) }.getOrNull()
        if (bytes == null || bytes.isEmpty() || bytes.size > 512 * 1024) fail(400, "bad-image", "图片无效或超过 512 KiB")
        if (javax.imageio.ImageIO.read(bytes.inputStream()) == null) fail(400, "bad-image", "不是图片")
        r.avatar = java.util.Base64.getEncoder().encodeToString(bytes)
        obj("avatar" to r.avatar)
    }
    route("DELETE", "/v1/chatrooms/{id}/history") { c ->
        val me = c.me; val r = roomOf(c.p("id"))
        if (r.ownerId != me.id && me.id !in r.admins) fail(403, "forbidden", "没有权限")
        r.historyClearedAt = iso()
        obj("clearedAt" to r.historyClearedAt)
    }
    route("GET", "/v1/chatrooms/{id}/occupants") { c ->
        val me = c.me; val r = roomOf(c.p("id"))
        val ids = LinkedHashSet<Long>().apply {
            add(r.ownerId); addAll(r.admins)
            Xmpp.occupants(r.jid).mapNotNull { it.removePrefix("u").toLongOrNull() }.forEach { add(it) }
        }
        val q = c.q("q").trim(); val off = c.qi("offset", 0); val lim = c.qi("limit", 50)
        val all = ids.mapNotNull { Store.users[it] }.filter { q.isEmpty() || it.displayName.contains(q, true) }
        obj("members" to arr(all.drop(off).take(lim).map { u ->
            obj("userId" to u.id, "jid" to u.jid, "name" to u.displayName, "avatar" to u.avatar,
                "role" to when (u.id) { r.ownerId -> "owner"; in r.admins -> "admin"; else -> "member" },
                "muteUntil" to muteText(r.mutes[u.id]).ifEmpty { null })
        }), "total" to all.size, "canManage" to (r.ownerId == me.id || me.id in r.admins))
    }
    route("POST", "/v1/chatrooms/{id}/{action}") { c ->
        val me = c.me; val r = roomOf(c.p("id"))
        val uid = c.body.opt("userId")?.toString()?.toLongOrNull() ?: fail(400, "bad-user")
        val t = Store.user(uid)
        val manager = r.ownerId == me.id || me.id in r.admins
        if (!manager || t.id == r.ownerId || (t.id in r.admins && me.id != r.ownerId)) fail(403, "forbidden", "没有权限")
        when (c.p("action")) {
            "mute" -> {
                val m = c.body.optLong("minutes", -1)
                r.mutes[t.id] = if (m <= 0) Long.MAX_VALUE else now() + m * 60_000
                Xmpp.role(r.jid, t.id, "visitor")
            }
            "unmute" -> { r.mutes.remove(t.id); Xmpp.role(r.jid, t.id, "participant") }
            "admin" -> {
                if (me.id != r.ownerId) fail(403, "forbidden", "只有房主可以设置管理员")
                val on = c.body.optBoolean("admin")
                if (on) r.admins += t.id else r.admins -= t.id
                Xmpp.affiliate(r.jid, t.jid, if (on) "admin" else "none")
            }
            "kick" -> Xmpp.role(r.jid, t.id, "none")
            else -> fail(404, "not-found")
        }
        obj("ok" to true, "targetName" to t.displayName, "muteUntil" to muteText(r.mutes[t.id]).ifEmpty { null })
    }
}
