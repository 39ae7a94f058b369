// Small working replacement of Qilin's REST server for local runs and tests: friends, blocks, dialogs, history, search, system.
package qilin.stub

import org.json.JSONObject

private fun peerUser(c: Call, key: String = "peer"): User =
    (Store.userByJid(c.s(key).ifEmpty { c.s("jid") }) ?: fail(404, "not-found", "用户不存在"))

fun chatId(a: Long, b: Long) = "chat-${minOf(a, b)}-${maxOf(a, b)}"

/** Whether [u] takes part in conversation [conv]. */
fun inConv(u: Long, conv: String): Boolean = when {
    conv.startsWith("chat-") -> conv.removePrefix("chat-").split('-').mapNotNull { it.toLongOrNull() }.contains(u)
    conv.endsWith("@$CONF") -> Store.groups[conv.substringBefore('@')]?.members?.contains(u) == true
    conv.endsWith("@$ROOMS") -> Store.chatrooms.containsKey(conv.substringBefore('@'))
    else -> Store.channels[conv]?.subscribers?.contains(u) == true
}

/** The peer a user names a conversation by: the other user's JID for 1:1, else the conversation key. */
fun peerOf(me: Long, conv: String): String =
    if (conv.startsWith("chat-")) conv.removePrefix("chat-").split('-').map { it.toLong() }.firstOrNull { it != me }?.let { "u$it@$DOMAIN" } ?: conv
    else conv

/** Applies auto-delete timers and clears: drops history entries past their policy. */
fun prune() {
    val t = now()
    Store.history.removeIf { e ->
        val p = Store.policies[e.conv] ?: return@removeIf false
        (p.hours > 0 && e.createdAt < t - p.hours * 3600_000L) || (p.clearedAt.isNotEmpty() && iso(e.createdAt) < p.clearedAt)
    }
}

private fun visible(me: Long, conv: String) = Store.history.filter {
    it.conv == conv && me !in it.hiddenFor && (Store.selfCleared["$me|$conv"]?.let { s -> iso(it.createdAt) >= s } ?: true)
}

private fun lastOf(d: JSONObject, me: Long, conv: String): JSONObject {
    val e = visible(me, conv).lastOrNull() ?: return d.put("last", "").put("lastAt", "").put("lastFrom", "")
    return d.put("last", if (e.encrypted) "" else e.body).put("lastAt", iso(e.createdAt))
        .put("lastFrom", Store.users[e.senderId]?.displayName.orEmpty())
}

private fun requestFriend(c: Call, target: User): JSONObject {
    val me = c.me
    if (target.id == me.id) fail(400, "self", "不能添加自己")
    if (Store.areFriends(me.id, target.id)) fail(409, "already", "已经是好友")
    if (Store.blocked(target.id, me.id)) fail(404, "not-found", "用户不存在")
    val reverse = Store.requests.values.firstOrNull { it.from == target.id && it.to == me.id && it.status == "pending" }
    val peer = obj("jid" to target.jid, "displayName" to target.displayName)
    if (target.autoAccept || reverse != null) {
        reverse?.status = "accepted"
        Store.friends.getOrPut(me.id) { LinkedHashSet() } += target.id
        Store.friends.getOrPut(target.id) { LinkedHashSet() } += me.id
        return obj("status" to "accepted", "peer" to peer)
    }
    val r = Store.requests.values.firstOrNull { it.from == me.id && it.to == target.id && it.status == "pending" }
        ?: FriendReq(Store.nextId(), me.id, target.id, c.s("message").take(80)).also { Store.requests[it.id] = it }
    c.status = 201
    return obj("status" to "pending", "id" to r.id, "peer" to peer)
}

fun socialRoutes() {
    route("GET", "/v1/friends") { c ->
        val me = c.me
        obj("friends" to arr(Store.friends[me.id].orEmpty().mapNotNull { Store.users[it] }.map {
            it.brief().put("peer", it.jid).put("title", it.displayName)
        }))
    }
    route("DELETE", "/v1/friends") { c ->
        val me = c.me; val other = peerUser(c)
        if (!Store.areFriends(me.id, other.id)) fail(409, "not-friend", "不是好友")
        Store.friends[me.id]?.remove(other.id); Store.friends[other.id]?.remove(me.id)
        obj("ok" to true)
    }
    route("GET", "/v1/friends/relation") { c ->
        val me = c.me
        obj("friend" to (Store.userByJid(c.q("jid"))?.let { Store.areFriends(me.id, it.id) } ?: false))
    }
    route("GET", "/v1/friend-requests") { c ->
        val me = c.me; val lim = c.qi("limit", 30)
        val inc = Store.requests.values.filter { it.to == me.id && it.status == "pending" }.reversed()
        val out = Store.requests.values.filter { it.from == me.id && it.status == "pending" }.reversed()
        val io = c.qi("incomingOffset", 0); val oo = c.qi("outgoingOffset", 0)
        obj("incoming" to arr(inc.drop(io).take(lim).map { r ->
            val u = Store.user(r.from)
            obj("id" to r.id, "fromName" to u.displayName, "displayName" to u.displayName, "fromEmail" to u.email, "fromJid" to u.jid,
                "message" to r.message, "createdAt" to iso(r.at))
        }), "outgoing" to arr(out.drop(oo).take(lim).map { r ->
            val u = Store.user(r.to)
            obj("id" to r.id, "toName" to u.displayName, "displayName" to u.displayName, "toEmail" to u.email, "toJid" to u.jid,
                "message" to r.message, "createdAt" to iso(r.at))
        }), "incomingTotal" to inc.size, "incomingHasMore" to (inc.size > io + lim), "outgoingHasMore" to (out.size > oo + lim))
    }
    route("POST", "/v1/friend-requests") { c ->
        val target = if (c.s("email").isNotEmpty()) Store.userByEmail(c.s("email")) else Store.userByJid(c.s("jid"))
        requestFriend(c, target ?: fail(404, "not-found", "用户不存在"))
    }
    route("POST", "/v1/friend-requests/{id}/{verb}") { c ->
        val me = c.me
        val r = Store.requests[c.p("id").toLongOrNull() ?: -1]?.takeIf { it.to == me.id } ?: fail(404, "not-found", "申请不存在")
        if (r.status != "pending") fail(409, "rejected", "申请已处理")
        when (c.p("verb")) {
            "accept" -> {
                r.status = "accepted"
                Store.friends.getOrPut(me.id) { LinkedHashSet() } += r.from
                Store.friends.getOrPut(r.from) { LinkedHashSet() } += me.id
            }
            "reject" -> r.status = "rejected"
            else -> fail(404, "not-found")
        }
        val u = Store.user(r.from)
        obj("status" to r.status, "peer" to obj("jid" to u.jid, "displayName" to u.displayName))
    }
    route("GET", "/v1/blocks") { c ->
        obj("blocked" to arr(Store.blocks[c.me.id].orEmpty().mapNotNull { Store.users[it]?.brief() }))
    }
    route("POST", "/v1/blocks") { c ->
        val me = c.me; val other = peerUser(c)
        if (other.id == me.id) fail(400, "self", "不能屏蔽自己")
        Store.blocks.getOrPut(me.id) { LinkedHashSet() } += other.id
        val actor = c.s("actorName").ifEmpty { me.displayName }; val target = c.s("targetName").ifEmpty { other.displayName }
        obj("notice" to obj("originId" to java.util.UUID.randomUUID().toString(), "actor" to actor, "target" to target,
            "body" to "$actor 屏蔽了 $target"))
    }
    route("DELETE", "/v1/blocks") { c ->
        val me = c.me; val other = peerUser(c)
        Store.blocks[me.id]?.remove(other.id)
        val actor = c.s("actorName").ifEmpty { me.displayName }; val target = c.s("targetName").ifEmpty { other.displayName }
        obj("notice" to obj("originId" to java.util.UUID.randomUUID().toString(), "actor" to actor, "target" to target,
            "body" to "$actor 取消屏蔽了 $target"))
    }

    route("GET", "/v1/dialogs") { c ->
        val me = c.me; prune()
        val friendIds = Store.friends[me.id].orEmpty()
        val chatPeers = LinkedHashSet<Long>(friendIds)
        Store.history.filter { it.conv.startsWith("chat-") && inConv(me.id, it.conv) }.forEach { e ->
            e.conv.removePrefix("chat-").split('-').map { it.toLong() }.filter { it != me.id }.forEach { chatPeers += it }
        }
        val list = chatPeers.mapNotNull { Store.users[it] }.map { u ->
            lastOf(obj("id" to chatId(me.id, u.id), "kind" to "chat", "peer" to u.jid, "title" to u.displayName, "avatar" to u.avatar,
                "planKey" to u.plan(), "handle" to u.publicId, "unread" to 0, "stranger" to (u.id !in friendIds)), me.id, chatId(me.id, u.id))
        } + Store.groups.values.filter { me.id in it.members }.map { g ->
            lastOf(obj("id" to "group-${g.key}", "kind" to "group", "peer" to g.jid, "title" to g.title, "avatar" to g.avatar,
                "public" to g.isPublic, "handle" to g.publicId, "unread" to 0), me.id, g.jid)
        }
        obj("dialogs" to arr(list))
    }
    route("GET", "/v1/dialogs/{id}/messages") { c ->
        val me = c.me; val conv = Store.conv(me.id, c.p("id"))
        if (!inConv(me.id, conv)) fail(403, "forbidden")
        prune()
        obj("messages" to arr(visible(me.id, conv).map { e ->
            obj("id" to e.originId, "dialogId" to c.p("id"), "fromId" to e.senderId, "fromName" to Store.users[e.senderId]?.displayName,
                "text" to e.body, "createdAt" to iso(e.createdAt))
        }))
    }
    route("POST", "/v1/dialogs/{id}/messages") { c ->
        val me = c.me; val conv = Store.conv(me.id, c.p("id"))
        if (!inConv(me.id, conv)) fail(403, "forbidden")
        if (c.s("text").isEmpty()) fail(400, "empty")
        val e = HistoryEntry(java.util.UUID.randomUUID().toString(), conv, me.id, c.s("text"), false, false, "")
        Store.history += e
        c.status = 201
        obj("id" to e.originId, "dialogId" to c.p("id"), "fromId" to me.id, "fromName" to me.displayName, "text" to e.body, "createdAt" to iso(e.createdAt))
    }

    route("POST", "/v1/history") { c -> recordHistory(c, false) }
    route("POST", "/v1/history/edit") { c -> recordHistory(c, true) }
    route("POST", "/v1/history/purge") { c ->
        val me = c.me; val conv = Store.conv(me.id, c.s("peer"))
        val entries = Store.history.filter { it.conv == conv && it.originId == c.s("originId") }
        if (c.s("scope") == "both") {
            val g = Store.groups[conv.substringBefore('@')]
            entries.forEach { if (it.senderId != me.id && g?.canManage(me.id) != true) fail(403, "forbidden", "只能删除自己的消息") }
            Store.history.removeAll(entries.toSet())
            Store.objects[c.s("objectId")]?.takeIf { it.ownerId == me.id }?.let { Store.objects.remove(it.id) }
        } else entries.forEach { it.hiddenFor += me.id }
        obj("removed" to entries.size)
    }
    route("POST", "/v1/history/purge-sender") { c ->
        val me = c.me; val conv = Store.conv(me.id, c.s("peer"))
        val g = Store.groups[conv.substringBefore('@')] ?: fail(404, "not-found")
        if (!g.canManage(me.id)) fail(403, "forbidden")
        val sender = Store.userByJid(c.s("sender").substringBefore('~')) ?: fail(404, "not-found")
        obj("removed" to Store.history.count { it.conv == conv && it.senderId == sender.id }.also {
            Store.history.removeIf { it.conv == conv && it.senderId == sender.id }
        })
    }
    route("GET", "/v1/history/autodelete") { c ->
        val me = c.me; val conv = Store.conv(me.id, c.q("peer"))
        val p = Store.policies[conv] ?: Policy()
        obj("hours" to p.hours, "clearedAt" to p.clearedAt, "selfClearedAt" to Store.selfCleared["${me.id}|$conv"].orEmpty())
    }
    route("POST", "/v1/history/autodelete") { c ->
        val me = c.me; val conv = Store.conv(me.id, c.s("peer"))
        if (!inConv(me.id, conv)) fail(403, "forbidden")
        val p = Store.policies.getOrPut(conv) { Policy() }
        val at = iso()
        if (c.body.optBoolean("clearNow")) {
            if (c.s("scope") == "me") {
                Store.selfCleared["${me.id}|$conv"] = at
                Xmpp.headline(me.jid, "qilin-history:" + obj("scope" to "me", "peer" to c.s("peer"), "clearedAt" to at))
            } else p.clearedAt = at
        } else {
            val h = c.body.optInt("hours", -1)
            if (h < 0 || h > 24 * 365) fail(400, "bad-hours")
            p.hours = h
        }
        prune()
        obj("clearedAt" to if (c.body.optBoolean("clearNow")) at else p.clearedAt, "hours" to p.hours)
    }
    route("GET", "/v1/history/autodeletes") { c ->
        val me = c.me
        val convs = (Store.policies.keys + Store.selfCleared.keys.filter { it.startsWith("${me.id}|") }.map { it.substringAfter('|') })
            .toSet().filter { inConv(me.id, it) }
        obj("policies" to arr(convs.map { conv ->
            val p = Store.policies[conv] ?: Policy()
            obj("peer" to peerOf(me.id, conv), "hours" to p.hours, "clearedAt" to p.clearedAt,
                "selfClearedAt" to Store.selfCleared["${me.id}|$conv"].orEmpty())
        }))
    }
    route("GET", "/v1/chats/media") { c ->
        val me = c.me; val conv = Store.conv(me.id, c.q("peer"))
        if (!inConv(me.id, conv)) fail(403, "forbidden")
        val tab = c.q("tab").ifEmpty { "media" }
        val all = Store.objects.values.filter { it.conv == conv && it.role == "full" && it.bytes != null }.filter {
            val m = it.mime
            when (tab) {
                "media" -> m.startsWith("image/") || m.startsWith("video/")
                "music" -> m.startsWith("audio/")
                else -> !(m.startsWith("image/") || m.startsWith("video/") || m.startsWith("audio/"))
            }
        }.reversed()
        val off = c.qi("offset", 0); val lim = c.qi("limit", 30)
        obj("items" to arr(all.drop(off).take(lim).map {
            obj("id" to it.id, "kind" to kindOf(it.mime), "name" to it.name, "mime" to it.mime, "size" to it.size,
                "durationMs" to it.durationMs, "thumbObjectId" to it.thumbId, "createdAt" to iso(it.createdAt))
        }), "hasMore" to (all.size > off + lim))
    }
    route("GET", "/v1/chats/storage") { c ->
        val me = c.me; val conv = Store.conv(me.id, c.q("peer"))
        val owner = when {
            conv.endsWith("@$CONF") -> Store.groups[conv.substringBefore('@')]?.ownerId == me.id
            conv.endsWith("@$ROOMS") -> Store.chatrooms[conv.substringBefore('@')]?.ownerId == me.id
            else -> inConv(me.id, conv)
        }
        obj("isOwner" to owner, "paidActive" to me.vip)
    }

    route("GET", "/v1/directory") { c ->
        val me = c.me; val q = c.q("q").trim()
        val lim = c.qi("limit", 20).coerceIn(1, 30); val off = c.qi("offset", 0)
        val hits = if (q.isEmpty()) emptyList() else Store.users.values.filter { u ->
            u.id != me.id && !Store.blocked(u.id, me.id) && (u.displayName.contains(q, true) || u.publicId.equals(q, true) ||
                u.email.equals(q, true) || u.id.toString() == q)
        }
        obj("users" to arr(hits.drop(off).take(lim).map { u ->
            // The client asks for a friend by the hit's email (AccountRepository.requestFriend), so every hit carries it.
            u.brief().put("friend", Store.areFriends(me.id, u.id)).put("email", u.email)
        }), "hasMore" to (hits.size > off + lim))
    }
    route("GET", "/v1/search") { c ->
        val me = c.me; val q = c.q("q").trim(); val lim = c.qi("limit", 20)
        fun userHit(u: User) = u.brief().put("kind", "chat").put("id", u.jid).put("title", u.displayName).put("numId", u.id).put("about", u.bio)
            .put("friend", Store.areFriends(me.id, u.id))
        fun groupHit(g: Group) = obj("kind" to "group", "id" to g.jid, "jid" to g.jid, "title" to g.title, "public" to g.isPublic,
            "publicId" to g.publicId, "numId" to g.numId, "about" to g.about, "memberCount" to g.members.size, "ownerId" to g.ownerId,
            "joined" to (me.id in g.members), "avatar" to g.avatar)
        fun chanHit(ch: Channel) = obj("kind" to "channel", "id" to ch.id, "peer" to ch.id, "title" to ch.title,
            "public" to (ch.visibility == "public"), "username" to ch.username, "numId" to ch.numId, "about" to ch.about,
            "subscriberCount" to ch.subscribers.size, "ownerId" to ch.ownerId, "joined" to (me.id in ch.subscribers), "avatar" to ch.avatar)
        if (q.isEmpty()) fail(400, "empty-query")
        val users = Store.users.values.filter { it.id != me.id && (it.displayName.contains(q, true) || it.publicId.contains(q, true)) }
        val groups = Store.groups.values.filter { (it.isPublic || me.id in it.members) && (it.title.contains(q, true) || it.publicId.contains(q, true)) }
        val chans = Store.channels.values.filter { (it.visibility == "public" || me.id in it.subscribers) && !it.system &&
            (it.title.contains(q, true) || it.username.contains(q, true)) }
        val exact = Store.users.values.filter { it.publicId.equals(q, true) || it.id.toString() == q }.map(::userHit) +
            Store.groups.values.filter { it.isPublic && (it.publicId.equals(q, true) || it.numId.toString() == q) }.map(::groupHit) +
            Store.channels.values.filter { it.visibility == "public" && (it.username.equals(q, true) || it.numId.toString() == q) }.map(::chanHit)
        val uo = c.qi("userOffset", 0); val go = c.qi("groupOffset", 0); val co = c.qi("channelOffset", 0)
        obj("exact" to arr(exact), "users" to arr(users.drop(uo).take(lim).map(::userHit)), "groups" to arr(groups.drop(go).take(lim).map(::groupHit)),
            "channels" to arr(chans.drop(co).take(lim).map(::chanHit)),
            "more" to obj("users" to (users.size > uo + lim), "groups" to (groups.size > go + lim), "channels" to (chans.size > co + lim)))
    }

    route("GET", "/v1/system") { c ->
        val me = c.me; val last = Store.systemMessages.lastOrNull()
        val unread = Store.systemMessages.count { it.getString("createdAt") > iso(me.systemReadAt) }
        obj("systemMessage" to obj("id" to "system", "title" to "系统消息", "kind" to "chat", "peer" to "system",
            "last" to last?.optString("body").orEmpty(), "lastAt" to last?.optString("createdAt").orEmpty(),
            "lastFrom" to last?.optString("author").orEmpty(), "unread" to unread))
    }
    route("GET", "/v1/system/messages") { c ->
        c.me
        val all = Store.systemMessages.reversed(); val off = c.qi("offset", 0); val lim = c.qi("limit", 30)
        obj("messages" to arr(all.drop(off).take(lim)), "hasMore" to (all.size > off + lim))
    }
    route("POST", "/v1/system/read") { c -> c.me.systemReadAt = now(); obj("ok" to true) }
}

private fun recordHistory(c: Call, editOnly: Boolean): JSONObject {
    val me = c.me
    val conv = Store.conv(me.id, c.s("publicRoom").takeIf { it.isNotEmpty() }?.let { "$it@$CONF" } ?: c.s("peer"))
    if (c.s("originId").isEmpty() || !inConv(me.id, conv)) fail(403, "forbidden")
    val old = Store.history.firstOrNull { it.conv == conv && it.originId == c.s("originId") }
    if (old != null) {
        if (old.senderId != me.id) fail(403, "forbidden", "只能编辑自己的消息")
        old.body = c.body.optString("body")
        return obj("originId" to old.originId, "edited" to true)
    }
    if (editOnly) fail(404, "not-found")
    val peerUser = Store.userByJid(c.s("peer"))
    if (peerUser != null && Store.blocked(peerUser.id, me.id)) fail(403, "forbidden", "对方已屏蔽你")
    val e = HistoryEntry(c.s("originId"), conv, me.id, c.body.optString("body"), c.body.optBoolean("encrypted"),
        c.body.optBoolean("notice"), c.s("objectId"))
    Store.history += e
    c.status = 201
    return obj("originId" to e.originId, "createdAt" to iso(e.createdAt))
}
