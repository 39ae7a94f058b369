/*
 * Tracks contact presence by keeping, for each lowercased bare jid, the set of full jids currently
 * online, and publishes a bare jid → `PeerPresence` map through `people`. `markAvailable` and
 * `markUnavailable` drive the online flag from those resource sets; `noteLastSeen` and
 * `noteOffline` only fill in offline state. All mutators are `@Synchronized`, and each write
 * replaces the whole map, so collectors receive a fresh snapshot. `format` turns an entry into
 * display text.
 */
package im.qilin.xmpp

import java.time.Instant
import java.util.HashMap
import java.util.HashSet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 联系人在线态（bare jid → [PeerPresence]）的簿记：按 full jid 跟踪在线 resource。
 */
class PresenceBook {
    /**
     * Keys go through `bare()`, but full jids are stored exactly as passed. `markUnavailable` must
     * therefore receive the same string for the removal to match.
     */
    private val resources = HashMap<String, MutableSet<String>>() // bare → 该用户当前在线的 full jid 集合
    private val _people = MutableStateFlow<Map<String, PeerPresence>>(emptyMap())
    val people: StateFlow<Map<String, PeerPresence>> = _people.asStateFlow()

    /**
     * Any jid form works because it is reduced with `bare()` first. The read is not synchronized
     * and sees the latest published map.
     */
    fun get(jid: String): PeerPresence? = _people.value[bare(jid)]

    /** 清掉在线资源簿记与全部在线态。 */
    @Synchronized fun reset() { resources.clear(); _people.value = emptyMap() }

    /** full jid 上线（带资源）：记入在线资源；该用户对外在线 true，保留已知 lastSeen。 */
    @Synchronized fun markAvailable(fullJid: String) {
        // A blank bare jid is ignored; otherwise the resource is added and `online` is set while
        // keeping the previous `lastSeen`.
        val b = bare(fullJid); if (b.isBlank()) return
        resources.getOrPut(b) { HashSet() }.add(fullJid)
        put(b, PeerPresence(true, get(b)?.lastSeen.orEmpty()))
    }

    /**
     * full jid 下线（带走该资源）：移除资源；仍有其它资源在线 → true（保持 online）；全走光 → false，
     * 该用户条目标 offline，保留已知 lastSeen。
     */
    @Synchronized fun markUnavailable(fullJid: String): Boolean {
        val b = bare(fullJid)
        // A bare jid with no recorded set still falls through and gets an offline entry.
        val set = resources[b]; set?.remove(fullJid)
        if (set != null && set.isNotEmpty()) return true
        resources.remove(b); put(b, PeerPresence(false, get(b)?.lastSeen.orEmpty()))
        return false
    }

    /**
     * 记录最后在线时刻：**仅对「当前不在线」的人采纳**，在线者不动。
     */
    @Synchronized fun noteLastSeen(jid: String, lastSeen: String) {
        val b = bare(jid); val nxt = get(b)
        // Only an online entry is protected; an offline or unknown one is overwritten with the
        // given value.
        if (nxt?.online == true) return
        put(b, PeerPresence(false, lastSeen))
    }

    /** 标记离线：在线者不动；未知者建条目；已记最后在线(有 lastSeen)则不覆盖。 */
    @Synchronized fun noteOffline(jid: String) {
        val b = bare(jid)
        val cur = get(b)
        // An entry is written only when the contact is not online and has no `lastSeen`, creating
        // `PeerPresence(false, "")`.
        if (cur?.online != true && cur?.lastSeen.isNullOrBlank()) put(b, PeerPresence(false))
    }

    /**
     * Copy-on-write: the map is rebuilt so the `StateFlow` emits a new value.
     */
    private fun put(id: String, p: PeerPresence) { _people.value = _people.value + (id to p) }

    companion object {
        /**
         * "User@Server/res " becomes "user@server".
         */
        fun bare(jid: String): String = jid.trim().substringBefore("/").lowercase()

        /**
         * 在线 → "在线"；无 lastSeen → "离线"；否则按 lastSeen 显示相对「最后在线」时长（如 "3小时前登录"）。
         * nowMs 可注入。解析失败按「刚刚登录过」。
         */
        fun format(p: PeerPresence?, nowMs: Long = System.currentTimeMillis()): String {
            if (p == null) return ""
            if (p.online) return "在线"
            if (p.lastSeen.isBlank()) return "离线"
            val t = runCatching { Instant.parse(p.lastSeen).toEpochMilli() }.getOrNull() ?: return "刚刚登录过"
            val d = nowMs - t
            // A future timestamp gives negative d and lands here. For 3h10m ago, d=11,400,000 ms,
            // min=190 and h=3, giving "3小时前登录"; 36h gives day=1, "昨天登录".
            if (d < 5 * 60_000L) return "刚刚登录过"
            val min = d / 60_000
            if (min < 60) return "${min}分钟前登录"
            val h = min / 60
            if (h < 24) return "${h}小时前登录"
            val day = h / 24
            return if (day == 1L) "昨天登录" else "${day}天前登录"
        }
    }
}
