package im.qilin.app.data

/** Stable identities for dedup. */
fun searchIdentityKeys(row: DialogDto): Set<String> {
    val keys = mutableSetOf<String>()
    if (row.id.isNotBlank()) {
        keys += row.id
    }
    groupIdKey(row)?.let { keys += "group:$it" }
    userBareKey(row)?.let { keys += "user:$it" }
    return keys
}

private fun groupIdKey(row: DialogDto): String? {
    for (raw in listOf(row.id, row.peer)) {
        val candidate = raw.substringBefore("/").trim()
        if (!candidate.startsWith("group-") && !candidate.contains("@conference.")) {
            continue
        }
        var id = candidate
        if (id.startsWith("group-")) {
            id = id.removePrefix("group-")
        }
        if (id.contains("@")) {
            id = id.substringBefore("@")
        }
        if (id.isNotBlank() && !id.contains("/")) {
            return id
        }
    }
    return null
}

private fun userBareKey(row: DialogDto): String? {
    if (row.kind == "group" || row.kind == "channel" || row.kind == "chatroom" || row.system) {
        return null
    }
    // Lowercased bare address, so "A@x/phone" and "a@x" give the same key.
    val bare = (row.peer.ifBlank { row.id }).substringBefore("/").trim().lowercase()
    return if (bare.contains("@") && !bare.contains("@conference.")) bare else null
}

/** Local search over title, last message, handle and numeric id. */
fun filterSearchDialogs(dialogs: List<DialogDto>, query: String): List<DialogDto> {
    val q = query.trim()
    // A blank query matches nothing rather than every dialog.
    if (q.isEmpty()) {
        return emptyList()
    }
    return dialogs.filter { d ->
        d.title.contains(q, ignoreCase = true) ||
            d.last.contains(q, ignoreCase = true) ||
            d.handle.contains(q, ignoreCase = true) ||
            (d.numId.isNotBlank() && d.numId.contains(q))
    }
}

internal fun uniqueRemote(items: List<DialogDto>, knownIds: Set<String>): List<DialogDto> {
    val seen = mutableSetOf<String>()
    val result = mutableListOf<DialogDto>()
    for (item in items) {
        val rowKeys = searchIdentityKeys(item)
        if (item.id.isBlank()) {
            continue
        }
        // A row is dropped if any one of its keys matches a known dialog or an earlier kept row,
        // so a match by id, group or user is enough.
        if (rowKeys.any { it in knownIds || it in seen }) {
            continue
        }
        seen += rowKeys
        result += item
    }
    return result
}
