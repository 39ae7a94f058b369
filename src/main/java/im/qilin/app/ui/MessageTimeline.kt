/*
 * Turns a page of chat messages into a flat render list in two passes. First, image and video
 * members sharing a groupId collapse into one album entry. Then a single walk over those entries
 * adds a date separator whenever the local day changes, gives each notice and each call its own
 * item, and cuts ordinary messages into runs. A run continues while the next entry is not a notice
 * or call, falls on the same day and comes from the same sender (for own messages, simply is own).
 * An entry's position in its run sets its role, top gap, name, avatar and placeholder.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * 把分页到的 [ChatMessageDto] 流整理成可渲染的 [TimelineItem] 时间线。
 *
 *  • 相册相邻成员合并（同 groupId 的 image/video 维持相册气泡，不重复成散点）
 *  • 通知/通话走自身专属条目；其余消息正常分组
 *  • 按消息时间插入当地时间日期分隔
 *  • 同发送者且"不跨天 / 不跨通知"的才成一簇
 *  • [ClusterRole]：定角色·定圆角·定间距·决定哪条显示昵称/头像
 */
internal object MessageTimeline {

    /**
     * host is the message the bubble renders; album holds the group members sorted by groupIndex
     * for a merged album and is empty for a single message.
     */
    private data class Flat(val host: ChatMessageDto, val album: List<ChatMessageDto>)

    /**
     * 整理时间线。[isGroupish] 决定是否给对方消息首/末条配昵称/头像。
     */
    fun build(messages: List<ChatMessageDto>, isGroupish: Boolean): List<TimelineItem> {
        if (messages.isEmpty()) return emptyList()
        // 平铺：同 groupId image/video 的"组的每个相邻成员" 合并成相册气泡；其余便是单独一项
        val flat = flattenAlbums(messages)
        val out = ArrayList<TimelineItem>(flat.size + 8)
        var lastDayInList: LocalDate? = null
        /**
         * Days are taken in the device's default zone, so one message can land under different
         * separators on devices in different zones.
         */
        val zone = ZoneId.systemDefault()

        var i = 0
        while (i < flat.size) {
            val msg = flat[i].host
            val day = dayOf(msg.createdAt, zone)
            if (day != null && day != lastDayInList) {
                lastDayInList = day
                // The key includes out.size because a separator is added whenever the day differs
                // from the previous entry's day, so days A, B, A yield two A separators that still
                // need distinct keys.
                out.add(TimelineItem.DateSep("date-$day-${out.size}", dateLabel(day)))
            }
            // 通知 / 通话有自身专属条目，不参与气泡簇；其余消息走下面的普通气泡分组。
            when {
                msg.isNotice -> { out.add(TimelineItem.Notice(msg)); i++ }
                msg.isCall -> {
                    // A call gets no top gap at the head of the list or right after a separator,
                    // and 8 otherwise.
                    val callGap = if (out.isNotEmpty() && out.last() !is TimelineItem.DateSep) 8 else 0
                    out.add(TimelineItem.Bubble(msg, emptyList(), ClusterRole.Alone, topGapDp = callGap)); i++
                }
                else -> {
                    // 收集同一"簇"：同发送者、中间不能跨日分隔、不能跨通知（通知自带自己的条目）
                    val keyOf = senderKey(msg)
                    // Own messages join a run on mine alone, without comparing sender keys.
                    val end = if (msg.mine) {
                        // 我方连发：只收连续的 mine 消息。
                        var j = i
                        while (j + 1 < flat.size) {
                            val next = flat[j + 1].host
                            if (next.isNotice || next.isCall || !next.mine) break
                            // An entry whose time cannot be parsed never ends a run here, because
                            // the null comparison is not true.
                            if (dayOf(next.createdAt, zone)?.let { it != day } == true) break
                            j++
                        }
                        j
                    } else {
                        var j = i
                        while (j + 1 < flat.size) {
                            val next = flat[j + 1].host
                            if (next.isNotice || next.isCall) break
                            val nd = dayOf(next.createdAt, zone)
                            // A null day on the next entry also keeps the run going. A parsed day
                            // after a null run day ends it.
                            if (nd != null && nd != day) break
                            if (senderKey(next) != keyOf) break
                            j++
                        }
                        j
                    }
                    val cluster = flat.subList(i, end + 1)
                    cluster.forEachIndexed { idx, flatMsg ->
                        val role = when {
                            cluster.size == 1 -> ClusterRole.Alone
                            idx == 0 -> ClusterRole.First
                            idx == cluster.lastIndex -> ClusterRole.Last
                            else -> ClusterRole.Middle
                        }
                        val gap = when {
                            // Gaps are 0 at the top or after a separator, 8 at a run start and 4
                            // inside a run.
                            out.isEmpty() || out.last() is TimelineItem.DateSep -> 0
                            idx == 0 -> 8
                            else -> 4
                        }
                        // In a group, a run of three messages from someone else shows the name on
                        // First, the avatar on Last and a placeholder on First and Middle. An
                        // Alone message shows both.
                        val showName = isGroupish && !flatMsg.host.mine &&
                            (role == ClusterRole.First || role == ClusterRole.Alone)
                        val showAvatar = isGroupish && !flatMsg.host.mine &&
                            (role == ClusterRole.Last || role == ClusterRole.Alone)
                        // 末条显示头像，其余对方消息保留等宽占位（一致左对齐）
                        val reserve = isGroupish && !flatMsg.host.mine && !showAvatar
                        out.add(
                            TimelineItem.Bubble(
                                msg = flatMsg.host,
                                album = flatMsg.album,
                                role = role,
                                topGapDp = gap,
                                showName = showName,
                                showAvatar = showAvatar,
                                avatarPlaceholder = reserve,
                            ),
                        )
                    }
                    i = end + 1
                }
            }
        }
        return out
    }

    /**
     * 相册合并：同 groupId 的 image/video 维持一个相册气泡（以 groupIndex 0 为宿主，
     * 没有则取排序后的第一条）。
     */
    private fun flattenAlbums(messages: List<ChatMessageDto>): List<Flat> {
        // Ids of members already emitted, so that reaching a later album member does not add the
        // album again.
        val consumed = HashSet<String>()
        val result = ArrayList<Flat>()
        fun isAlbumKind(msg: ChatMessageDto) = msg.mediaKind == "image" || msg.mediaKind == "video"
        for (msg in messages) {
            if (msg.id in consumed) continue
            val groupId = msg.groupId
            if (groupId.isNullOrBlank() || !isAlbumKind(msg)) {
                consumed.add(msg.id)
                result.add(Flat(msg, emptyList()))
                continue
            }
            // 同组成员：groupId 必须相同；像+视混合组也保持一个相册气泡。
            val group = messages.filter { it.groupId == groupId && isAlbumKind(it) }
            val ordered = group.sortedBy { it.groupIndex }
            ordered.forEach { consumed.add(it.id) }
            // If no member has groupIndex 0, the lowest one after sorting hosts the album.
            val host = ordered.firstOrNull { it.groupIndex == 0 } ?: ordered.first()
            result.add(Flat(host, ordered))
        }
        return result
    }

    /** 发送者键：fromId 为空时退回 fromName，统一小写。 */
    private fun senderKey(msg: ChatMessageDto): String =
        (msg.fromId.ifBlank { msg.fromName }).lowercase()

    /**
     * First reads the string as an instant with an offset and converts it to the zone. Failing
     * that, it reads the first 10 characters as an ISO date, and it returns null if both fail.
     */
    private fun dayOf(iso: String, zone: ZoneId): LocalDate? =
        runCatching { Instant.parse(iso).atZone(zone).toLocalDate() }.getOrNull()
            ?: runCatching { LocalDate.parse(iso.take(10)) }.getOrNull()

    /** 时间线日期分隔：今天 / 昨天 / 周几（7 天内）/ 超出则 M月d日（不同年带年份）。 */
    fun dateLabel(day: LocalDate, today: LocalDate = LocalDate.now()): String {
        // diff is positive for past days. Future days are negative, so they skip the weekday case
        // and show month and day.
        val diff = ChronoUnit.DAYS.between(day, today)
        return when {
            day == today -> "今天"
            day == today.minusDays(1) -> "昨天"
            // A day five days back shows its weekday name. Seven days back falls through to month
            // and day.
            diff in 2..6L -> day.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.CHINA)
            day.year == today.year -> "${day.monthValue}月${day.dayOfMonth}日"
            else -> "${day.year}年${day.monthValue}月${day.dayOfMonth}日"
        }
    }
}
