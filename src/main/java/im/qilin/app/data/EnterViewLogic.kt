package im.qilin.app.data

object EnterViewLogic {
    const val LOCK_DP = 60f
    const val CANCEL_DP = 110f

    /**
     * Send shows only for non-blank text while idle.
     */
    fun snapshot(text: String, mode: EnterViewMode): EnterViewSnapshot =
        EnterViewSnapshot(text, mode, text.trim().isNotEmpty() && mode == EnterViewMode.Idle)

    fun onMicPress(current: EnterViewMode): EnterViewMode =
        if (current == EnterViewMode.Idle) EnterViewMode.Recording else current

    fun onMicSwipeUp(current: EnterViewMode): EnterViewMode =
        if (current == EnterViewMode.Recording) EnterViewMode.LockedRecording else current

    fun onMicSwipeCancel(current: EnterViewMode): EnterViewMode =
        if (current == EnterViewMode.Recording) EnterViewMode.Idle else current

    /** Returns `Pair(nextMode, shouldSend)`. Locked recording survives finger release. */
    fun onMicRelease(current: EnterViewMode): Pair<EnterViewMode, Boolean> = when (current) {
        // Only an unlocked recording sends on release.
        EnterViewMode.Recording -> EnterViewMode.Idle to true
        EnterViewMode.LockedRecording -> current to false
        EnterViewMode.Idle -> current to false
    }

    fun stopLocked(): EnterViewMode = EnterViewMode.Idle

    /**
     * Leftward drag only: -55 dp gives 0.5, rightward drags give 0, past 110 dp stays 1.
     */
    fun cancelProgress(dxDp: Float): Float = (-dxDp / CANCEL_DP).coerceIn(0f, 1f)

    fun timer(ms: Long): String {
        val cs = ms.coerceAtLeast(0) / 10
        // Centiseconds split into minutes, seconds and hundredths: 83456 ms gives "1:23,45";
        // negative input shows "0:00,00".
        return "${cs / 100 / 60}:${(cs / 100 % 60).toString().padStart(2, '0')},${(cs % 100).toString().padStart(2, '0')}"
    }

    fun liveBars(levels: List<Float>): List<Float> {
        val count = levels.size.coerceIn(24, 64)
        // Bar count stays within 24..64; with no levels this gives 24 placeholder bars, taller at
        // index 3, 10, 17.
        if (levels.isEmpty()) return List(count) { if (it % 7 == 3) .28f else .1f }
        // Only the latest 64 levels are drawn, each at least .08.
        return MediaWire.resample(levels.takeLast(64), count).map { it.coerceIn(.08f, 1f) }
    }

    enum class MicDrag { None, Lock, Cancel }

    /**
     * Classifies a drag of the mic button while recording: far enough upward
     * locks the recording, far enough to the left cancels it.
     */
    fun onMicDrag(current: EnterViewMode, dxDp: Float, dyDp: Float): MicDrag {
        if (current != EnterViewMode.Recording) return MicDrag.None
        val up = -dyDp
        val left = -dxDp
        return when {
            // Prefer the upward displacement when it is dominant, so a lateral
            // component cannot cancel a lock.
            up >= LOCK_DP && up >= left -> MicDrag.Lock
            left >= CANCEL_DP -> MicDrag.Cancel
            else -> MicDrag.None
        }
    }
}
