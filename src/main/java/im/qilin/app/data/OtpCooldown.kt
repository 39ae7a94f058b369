/*
 * Tracks a resend deadline against an injectable clock; start sets it and clear drops it.
 */
package im.qilin.app.data

class OtpCooldown(
    private val durationSec: Int = 120,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    private var untilMs: Long = 0L

    fun start(fromSec: Int = durationSec) {
        untilMs = nowMs() + fromSec.coerceAtLeast(0) * 1000L
    }

    fun clear() {
        untilMs = 0L
    }

    // Rounds up, so 1001 ms left reads as 2 and 0 ms as 0; past deadlines clamp to 0.
    fun remainingSec(): Int = ((untilMs - nowMs() + 999L) / 1000L).toInt().coerceAtLeast(0)

    fun canSend(): Boolean = remainingSec() == 0
}
