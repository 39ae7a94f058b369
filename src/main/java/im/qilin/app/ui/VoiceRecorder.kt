package im.qilin.app.ui

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock

import im.qilin.app.data.MediaWire

import java.io.File

/** Owns one MediaRecorder: records a voice take, collects amplitude peaks that
 *  become the embedded waveform, and tracks elapsed time across pauses.
 *  Finishing yields the recorded bytes with that waveform. */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var mime = "audio/webm"
    private var ext = "webm"
    private val peaks = ArrayList<Float>()
    private var accumulated = 0L
    private var segmentStart = 0L
    var paused: Boolean = false
        private set

    val recording: Boolean get() = recorder != null

    /** Start a new take; returns false if the recorder couldn't start. */
    fun start(): Boolean {
        // Stops any earlier take and deletes its file, so one recorder and one cache file exist at
        // a time.
        stopQuietly()
        mime = "audio/mp4"
        ext = "m4a"
        val f = File(context.cacheDir, "voice-rec.$ext").apply { delete() }
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioChannels(1)
            r.setAudioSamplingRate(44100)
            r.setAudioEncodingBitRate(64000)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
            // State is set only after start succeeds; on failure recording stays false.
            recorder = r
            file = f
            peaks.clear()
            accumulated = 0L
            segmentStart = SystemClock.elapsedRealtime()
            paused = false
            true
        } catch (_: Exception) {
            // Release errors are swallowed so start returns false rather than throwing.
            runCatching { r.release() }
            false
        }
    }

    /** Elapsed active recording time; does not advance while paused. */
    fun elapsedMs(): Long = if (paused) accumulated
        else accumulated + (SystemClock.elapsedRealtime() - segmentStart)

    /** Sample the current amplitude as a level and keep it as a waveform peak. */
    fun sample(): Float? {
        val r = recorder ?: return null
        if (paused) return null
        // A failed amplitude read counts as level zero instead of skipping the peak.
        val v = MediaWire.level(runCatching { r.maxAmplitude }.getOrDefault(0))
        peaks.add(v)
        return v
    }

    fun pauseOrResume() {
        val r = recorder ?: return
        if (paused) {
            if (runCatching { r.resume() }.isSuccess) {
                // accumulated keeps the earlier segments; only the new segment's start moves.
                segmentStart = SystemClock.elapsedRealtime()
                paused = false
            }
        } else if (runCatching { r.pause() }.isSuccess) {
            // Must run while paused is still false so the segment just ended is counted.
            accumulated = elapsedMs()
            paused = true
        }
    }

    /** Recorded bytes, format, duration and waveform of a finished take. */
    data class Result(
        val bytes: ByteArray,
        val mime: String,
        val ext: String,
        val durationMs: Long,
        val waveform: List<Int>,
    )

    /** Stop and hand back the recording, or null on cancel / error / too-short / too-small output. */
    fun finish(cancel: Boolean): Result? {
        val r = recorder ?: return null
        /**
         * Read before stopping and capped at 300000 ms.
         */
        val measuredDurationMs = elapsedMs().coerceAtMost(300_000L)
        /**
         * Cleared before stop so a throwing stop cannot leave the recorder reusable.
         */
        recorder = null
        val stopped = runCatching { r.stop() }.isSuccess
        runCatching { r.release() }
        val f = file
        file = null
        /**
         * A cancelled take, a failed stop or one under 1000 ms is deleted, not returned.
         */
        if (cancel || !stopped || f == null || measuredDurationMs < 1000) {
            f?.delete()
            return null
        }
        val bytes = runCatching { f.readBytes() }.getOrNull()
        f.delete()
        /**
         * Output under 64 bytes is treated as no recording.
         */
        if (bytes == null || bytes.size < 64) return null
        return Result(bytes, mime, ext, measuredDurationMs, MediaWire.packWaveform(peaks))
    }

    fun stopQuietly() {
        recorder?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        recorder = null
        file?.delete()
        file = null
    }
}
