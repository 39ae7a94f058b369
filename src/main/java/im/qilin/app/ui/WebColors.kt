package im.qilin.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Several entries repeat theme colors (ink, hint, fill, blue, green, presence, danger); changing
 * one does not update the other.
 */
object WebColors {
    val line = Color(0xFFE4E7EC)
    val rowLine = Color(0xFFE6E8EC)
    val fill = Color(0xFFF4F4F5)
    val hint = Color(0xFF8D96A3)
    val section = Color(0xFF707579)
    val ink = Color(0xFF222222)
    val blue = Color(0xFF3390EC)
    val green = Color(0xFF007246)
    val presence = Color(0xFF5DC452)
    val danger = Color(0xFFE53935)
    val inputBorder = Color(0xFFDADCE0)
    val placeholder = Color(0xFF9AA0A6)
    val rejectBorder = Color(0xFFC5CAD3)
    val rejectInk = Color(0xFF5C6773)
    val disabledBorder = Color(0xFFD5D9E2)
    val disabledInk = Color(0xFF98A2B3)
    val slate100 = Color(0xFFF1F5F9)
}
