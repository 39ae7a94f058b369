/*
 * Converts voice-recording amplitudes and media metadata into the forms a message carries. level
 * maps amplitudes into 0..1, and packWaveform peak-resamples those levels and quantizes them to
 * integers 0..WAVEFORM_MAX. A Media record is then written three ways: payload builds a JSON
 * string, fileAttrs a flat string map, and toDto a ChatMessageDto copy for local display. The
 * object holds no state, so its functions can be called in any order.
 */
package im.qilin.app.data

import im.qilin.xmpp.ForwardRef
import im.qilin.xmpp.ReplyRef
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * 媒体消息的纯序列化协议。
 */
object MediaWire {
    const val VOICE_MIN_MS = 1000L
    const val VOICE_MAX_MS = 300_000L

    /**
     * WAVEFORM_BARS is the default bar count for packWaveform, and WAVEFORM_MAX is the highest
     * quantized value, which gives 32 levels counting 0.
     */
    const val WAVEFORM_BARS = 46
    const val WAVEFORM_MAX = 31

    /** 振幅 → 电平（0..1），放大后用幂曲线提升低音量的可见度。 */
    fun level(amplitude: Int): Float {
        // The amplitude is clamped to 0..32767 and scaled to 0..1. The 1.35 gain reaches the cap
        // of 1 once n is about 0.74, and the 0.85 power lifts quiet input: 16384 gives n≈0.5, then
        // 0.675, then about 0.72.
        val n = (amplitude.coerceIn(0, 32767)) / 32767f
        return min(1f, (n * 1.35f).pow(0.85f))
    }

    /** 把采样序列按峰值重采样到固定条数（每段取峰值）；空序列给全 0。 */
    fun resample(src: List<Float>, bars: Int): List<Float> {
        if (bars <= 0) return emptyList()
        if (src.isEmpty()) return List(bars) { 0f }
        // When the input already has the requested length it is returned as is, without clamping.
        if (src.size == bars) return src
        return List(bars) { i ->
            val a = (i.toDouble() / bars * src.size).toInt()
            // Bucket i covers [a, b), and b is at least a+1, so every bar reads at least one
            // sample even when upsampling. For 10 samples into 4 bars the spans are 0..2, 2..5,
            // 5..7 and 7..10.
            val b = minOf(src.size, maxOf(a + 1, ((i + 1).toDouble() / bars * src.size).toInt()))
            var peak = 0f
            var k = a
            while (k < b) { peak = maxOf(peak, src[k]); k++ }
            peak
        }
    }

    /** 归一电平 → 协议 waveform 整数（条数 + 0..31 量化）。 */
    fun packWaveform(samples: List<Float>, bars: Int = WAVEFORM_BARS): List<Int> =
        resample(samples, bars).map { (it.coerceIn(0f, 1f) * WAVEFORM_MAX).roundToInt().coerceIn(0, WAVEFORM_MAX) }

    /** 录音文件名。 */
    fun voiceName(nowMs: Long, ext: String) = "voice-$nowMs.$ext"

    /** 媒体元信息。 */
    data class Media(
        val kind: String,
        val id: String,
        val name: String,
        val mime: String,
        val size: Long,
        val thumbObjectId: String = "",
        val durationMs: Long = 0,
        val width: Int = 0,
        val height: Int = 0,
        val waveform: List<Int> = emptyList(),
        val caption: String = "",
        val title: String = "",
        val artist: String = "",
        // 相册分组：同 groupId 为一组。
        val groupId: String = "",
        val groupIndex: Int = -1,
        val groupCount: Int = 0,
    )

    /** 渲染用 text：caption→name→title→类型标签。 */
    fun wireText(m: Media): String = m.caption.ifBlank { m.name }
        .ifBlank { m.title }
        .ifBlank {
            when (m.kind) {
                "image" -> "图片"; "video" -> "视频"; "voice" -> "语音消息"
                "audio" -> "音乐"; else -> "文件"
            }
        }

    /** 构建发送 payload（JSON 字符串）。 */
    fun payload(m: Media, reply: ReplyRef? = null, forward: ForwardRef? = null): String = JSONObject().apply {
        // text is always present because it falls back through wireText. The remaining optional
        // keys are written only when non-blank or positive, so zero durations or dimensions are
        // left out.
        put("kind", m.kind); put("text", wireText(m)); put("id", m.id); put("name", m.name)
        put("mime", m.mime); put("size", m.size)
        if (m.caption.isNotBlank()) put("caption", m.caption)
        if (m.thumbObjectId.isNotBlank()) put("thumbObjectId", m.thumbObjectId)
        if (m.durationMs > 0) put("durationMs", m.durationMs)
        if (m.width > 0) put("width", m.width)
        if (m.height > 0) put("height", m.height)
        if (m.waveform.isNotEmpty()) put("waveform", JSONArray(m.waveform))
        if (m.title.isNotBlank()) put("title", m.title)
        if (m.artist.isNotBlank()) put("artist", m.artist)
        // 分组信息
        if (m.groupId.isNotBlank()) {
            put("groupId", m.groupId)
            // Index and count are sent only with a non-blank groupId, and the default index of -1
            // is left out.
            if (m.groupIndex >= 0) put("groupIndex", m.groupIndex)
            if (m.groupCount > 0) put("groupCount", m.groupCount)
        }
        // 转发来源
        if (forward != null) {
            if (forward.jid.isNotBlank()) put("forwardFromJid", forward.jid)
            if (forward.name.isNotBlank()) put("forwardFromName", forward.name)
        }
        // The whole reply block is skipped when the referenced id is blank, and the quoted body is
        // cut to its first 200 characters.
        reply?.takeIf { it.id.isNotBlank() }?.let {
            put("replyToId", it.id)
            if (it.jid.isNotBlank()) put("replyToJid", it.jid)
            if (it.name.isNotBlank()) put("replyToName", it.name)
            if (it.body.isNotBlank()) put("replyToBody", it.body.take(200))
        }
    }.toString()

    /** 文件元信息属性表（值均为字符串）。 */
    fun fileAttrs(m: Media): Map<String, String> = buildMap {
        put("id", m.id); put("name", m.name); put("mime", m.mime); put("kind", m.kind)
        // The kind is stored under both kind and mediaKind. Every value is a string, and the
        // waveform is a comma-joined list such as 3,17,31.
        put("mediaKind", m.kind)
        if (m.thumbObjectId.isNotBlank()) put("thumbObjectId", m.thumbObjectId)
        put("size", m.size.toString())
        if (m.durationMs > 0) put("durationMs", m.durationMs.toString())
        if (m.width > 0) put("width", m.width.toString())
        if (m.height > 0) put("height", m.height.toString())
        if (m.caption.isNotBlank()) put("caption", m.caption)
        if (m.title.isNotBlank()) put("title", m.title)
        if (m.artist.isNotBlank()) put("artist", m.artist)
        if (m.groupId.isNotBlank()) {
            put("groupId", m.groupId)
            if (m.groupIndex >= 0) put("groupIndex", m.groupIndex.toString())
            if (m.groupCount > 0) put("groupCount", m.groupCount.toString())
        }
        if (m.waveform.isNotEmpty()) put("waveform", m.waveform.joinToString(","))
    }

    /** 在 base DTO 上注入本地渲染所需的媒体字段。 */
    fun toDto(base: ChatMessageDto, m: Media): ChatMessageDto = base.copy(
        text = m.caption, caption = m.caption, mediaKind = m.kind,
        fileId = m.id, fileName = m.name, mime = m.mime, thumbObjectId = m.thumbObjectId,
        size = m.size, durationMs = m.durationMs, width = m.width, height = m.height,
        waveform = m.waveform.joinToString(","), title = m.title, artist = m.artist,
        groupId = m.groupId, groupIndex = max(0, m.groupIndex), groupCount = m.groupCount,
    )
}
