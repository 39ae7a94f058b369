package im.qilin.app.data

import org.json.JSONObject

/**
 * Unicode emoji catalog parsed from emoji-mart style JSON data.
 * That JSON ships a `categories[]` of `emojis: {id, s, n: [glyph…]}` (comma-padded keyword corpus in `s`,
 * skin-variant glyphs in `n`), so the same file drives both the grid and [search].
 *
 * The parse + search functions are pure (no Android) so they are host-testable without a device.
 */
object EmojiCatalog {

    /** One emoji. [skins] are the skin-variant glyphs: index 0 is the base, the rest are the tones. */
    data class Emoji(val id: String, val search: String, val skins: List<String>) {
        /** Glyph for a 1-based skin tone (1 = base …), falling back to the base glyph when the tone is missing. */
        fun native(skin: Int): String = skins.getOrNull(skin - 1)?.takeIf { skin > 1 } ?: skins.first()
    }

    data class Category(val id: String, val emojis: List<Emoji>)

    /** Emoji usage counts plus the last-used id. Pure, reducer-friendly. */
    class Frequent(initial: Map<String, Int>? = null, var last: String = "") {
        /**
         * A null index means no history. An empty initial map is non-null, so ids() then returns
         * nothing instead of the defaults.
         */
        private val index: MutableMap<String, Int>? = initial?.toMutableMap()

        /** Current counts for persistence; empty while there is no history yet. */
        val snapshot: Map<String, Int> get() = index ?: emptyMap()

        /** Record one pick and make it [last]; without history the counts are seeded from [DEFAULTS]. */
        fun add(id: String, perLine: Int = PER_LINE): Frequent {
            // Without history, the first perLine defaults get descending counts: with 8, "+1" gets
            // 8 and the eighth gets 1, so a new pick (count 1) ties with the last default.
            val map = index ?: HashMap(DEFAULTS.take(perLine).mapIndexed { i, e -> e to perLine - i }.toMap())
            map[id] = (map[id] ?: 0) + 1
            return Frequent(map, id)
        }

        /** rows × perLine most-used ids; [last] pinned to the tail when history already covers the page. */
        fun ids(perLine: Int = PER_LINE, rows: Int = MAX_FREQUENT_ROWS): List<String> {
            if (rows <= 0) return emptyList()
            // Without history there is always one row of defaults, whatever rows is.
            val map = index ?: return DEFAULTS.take(perLine)
            val max = rows * perLine
            // Sorts by count descending, with ties broken by id ascending, so the order is stable.
            var ordered = map.keys.sortedWith { a, b -> (map[a] ?: 0).let { va -> (map[b] ?: 0).let { vb -> if (va == vb) a.compareTo(b) else vb - va } } }
            if (ordered.size > max) {
                ordered = ordered.take(max)
                // When the page overflows, the least-used slot gives way so the last pick stays
                // visible.
                if (last.isNotBlank() && !ordered.contains(last)) ordered = ordered.dropLast(1) + last
            }
            return ordered
        }
    }

    fun parse(json: String, supported: (String) -> Boolean = { true }): List<Category> {
        val categories = JSONObject(json).getJSONArray("categories")
        return (0 until categories.length()).map { c ->
            val cat = categories.getJSONObject(c)
            val emojisJson = cat.getJSONArray("emojis")
            val emojis = ArrayList<Emoji>(emojisJson.length())
            for (e in 0 until emojisJson.length()) {
                val em = emojisJson.getJSONObject(e)
                val skinsJson = em.getJSONArray("n")
                val skins = (0 until skinsJson.length()).map { k -> skinsJson.getString(k) }
                // Hide glyphs the host can't render rather than showing tofu.
                if (skins.isNotEmpty() && supported(skins.first())) emojis.add(Emoji(em.getString("id"), em.getString("s"), skins))
            }
            // A category is kept even when every glyph is filtered out.
            Category(cat.getString("id"), emojis)
        }
    }

    /**
     * AND-match every whitespace/comma-separated term (the first hyphen-joined pair, e.g. `smile-cat`,
     * is split as well) against the per-emoji comma-padded keyword corpus [Emoji.search].
     * Results are ranked by the match position of the last term (an exact id match scores 0),
     * then alphabetically by id.
     * Returns null for a blank query.
     */
    fun search(all: List<Emoji>, query: String, maxResults: Int = MAX_RESULTS): List<Emoji>? {
        if (query.isBlank()) return null
        // Only the first word-hyphen is split: "smile-cat-face" becomes "smile cat-face".
        val terms = Regex("(\\w)-").replaceFirst(query.lowercase(), "$1 ")
            .split(Regex("[\\s|,]+")).filter { it.isNotBlank() }.distinct()
        // Input made only of separators, such as ",,", gives an empty list, not null.
        if (terms.isEmpty()) return emptyList()
        var res = all
        val scores = HashMap<String, Int>()
        for (term in terms) {
            if (res.isEmpty()) break
            // Scores are rebuilt for every term; each term narrows the pool.
            scores.clear()
            res = res.filter {
                // The corpus is comma-padded, so ",term" matches only keyword prefixes. For
                // example, in ",smile,cat," the term "cat" is found at 6 and scores 7.
                val pos = it.search.indexOf(",$term") // -1 when no keyword starts with term
                if (pos != -1) {
                    // An exact id match scores 0 so it sorts first. Only the last term's positions
                    // survive, because scores are cleared per term.
                    scores[it.id] = (scores[it.id] ?: 0) + if (it.id == term) 0 else pos + 1
                    true
                } else false
            }
        }
        // Zero or one result is returned as is.
        if (res.size < 2) return res
        return res.sortedWith(compareBy({ scores[it.id] ?: 0 }, { it.id })).take(maxResults)
    }

    /** Skin-tone swatch colours for the picker, one per tone. */
    val SKIN_SWATCHES: List<Long> = listOf(0xFFFFC93A, 0xFFFFDAB7, 0xFFE7B98F, 0xFFC88C61, 0xFFA46134, 0xFF5D4437)

    /** Default frequent-emoji seed used when there is no personal history yet. */
    val DEFAULTS: List<String> = listOf(
        "+1", "grinning", "kissing_heart", "heart_eyes", "laughing", "stuck_out_tongue_winking_eye",
        "sweat_smile", "joy", "scream", "disappointed", "unamused", "weary", "sob", "sunglasses", "heart",
    )

    /** Picker layout limits: emojis per row, frequent rows and search result cap. */
    const val PER_LINE = 8
    const val MAX_FREQUENT_ROWS = 2
    const val MAX_RESULTS = 90

    /** zh-Hans category names. */
    val LABELS: Map<String, String> = mapOf(
        "frequent" to "最近使用", "people" to "表情与角色", "nature" to "动物与自然", "foods" to "食物与饮品",
        "activity" to "活动", "places" to "旅行与景点", "objects" to "物品", "symbols" to "符号",
        "flags" to "旗帜", "search" to "搜索结果",
    )

    /**
     * Insert [insert] at a text selection.
     *
     * - [selStart]…[selEnd] is the editing selection (collapsed == plain cursor).
     * - Replaces the selected span (no-op replacement when collapsed) and places the cursor right after
     *   the inserted text; bounds are clamped so an out-of-range selection can't throw.
     */
    fun insertAt(text: String, selStart: Int, selEnd: Int, insert: String): Pair<String, Int> {
        val start = selStart.coerceIn(0, text.length)
        // A reversed selection collapses to start. For example, "abc" with 5..1 gives start 3 and
        // end 3.
        val end = selEnd.coerceIn(start, text.length)
        // "hello" with 1..3 and "X" gives ("hXlo", 2).
        return (text.substring(0, start) + insert + text.substring(end)) to (start + insert.length)
    }
}
