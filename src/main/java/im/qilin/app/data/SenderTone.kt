/*
 * Maps a seed string to one of the eight fixed ARGB colors, and a given seed always gets the same
 * color.
 */
package im.qilin.app.data

/** Deterministic color per seed string for sender labels. */
object SenderTone {
    val PALETTE =
        longArrayOf(
            0xFFE17076,
            0xFFEDA86C,
            0xFFA695E7,
            0xFF6EC9CB,
            0xFF7BC862,
            0xFFF2A354,
            0xFF65AADD,
            0xFFEE7AAE,
        )

    fun index(seed: String): Int {
        // Masking makes the hash unsigned so the remainder is never negative; a hashCode of -1
        // becomes 4294967295, giving index 7.
        val hash = seed.hashCode().toLong() and 0xffff_ffffL
        return (hash % PALETTE.size).toInt()
    }

    fun argb(seed: String): Long = PALETTE[index(seed)]
}
