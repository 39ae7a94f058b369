package im.qilin.app.ui

import androidx.compose.ui.graphics.Color

/**
 * All colors are fully opaque ARGB. Several names share one value (mail, group, device, feedback),
 * so a color alone cannot identify its role.
 */
object SideTone {
    val mail = Color(0xFF3390EC)
    val num = Color(0xFF35D0BA)
    val public = Color(0xFF8774E1)
    val bio = Color(0xFF4FC3F7)
    val bday = Color(0xFFF5A623)

    val friend = Color(0xFF35C759)
    val group = Color(0xFF3390EC)
    val channel = Color(0xFF8774E1)
    val storage = Color(0xFF42A5F5)
    val vip = Color(0xFFF5A623)

    val device = Color(0xFF3390EC)
    val security = Color(0xFF35C759)
    val proxy = Color(0xFF8774E1)
    val keys = Color(0xFFFF8A4C)
    val language = Color(0xFF42A5F5)
    val feedback = Color(0xFF3390EC)
    val privacy = Color(0xFF35D0BA)

    val members = Color(0xFF64B5F6)
    val link = Color(0xFF35D0BA)
    val mute = Color(0xFFFF8A4C)
    val delete = Color(0xFFE53935)
}
