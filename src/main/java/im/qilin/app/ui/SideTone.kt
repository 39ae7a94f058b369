package im.qilin.app.ui

import androidx.compose.ui.graphics.Color

/**
 * All colors are fully opaque ARGB. Several names share one value (Mail, Group, Device, Feedback),
 * so a color alone cannot identify its role.
 */
object SideTone {
    val Mail = Color(0xFF3390EC)
    val Num = Color(0xFF35D0BA)
    val Public = Color(0xFF8774E1)
    val Bio = Color(0xFF4FC3F7)
    val Bday = Color(0xFFF5A623)

    val Friend = Color(0xFF35C759)
    val Group = Color(0xFF3390EC)
    val Channel = Color(0xFF8774E1)
    val Storage = Color(0xFF42A5F5)
    val Vip = Color(0xFFF5A623)

    val Device = Color(0xFF3390EC)
    val Security = Color(0xFF35C759)
    val Proxy = Color(0xFF8774E1)
    val Keys = Color(0xFFFF8A4C)
    val Language = Color(0xFF42A5F5)
    val Feedback = Color(0xFF3390EC)
    val Privacy = Color(0xFF35D0BA)

    val Members = Color(0xFF64B5F6)
    val Link = Color(0xFF35D0BA)
    val Mute = Color(0xFFFF8A4C)
    val Delete = Color(0xFFE53935)
}
