package im.qilin.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Several entries repeat theme colors (Ink, Hint, Fill, Blue, Green, Presence, Danger); changing
 * one does not update the other.
 */
object WebColors {
    val Line = Color(0xFFE4E7EC)
    val RowLine = Color(0xFFE6E8EC)
    val Fill = Color(0xFFF4F4F5)
    val Hint = Color(0xFF8D96A3)
    val Section = Color(0xFF707579)
    val Ink = Color(0xFF222222)
    val Blue = Color(0xFF3390EC)
    val Green = Color(0xFF007246)
    val Presence = Color(0xFF5DC452)
    val Danger = Color(0xFFE53935)
    val InputBorder = Color(0xFFDADCE0)
    val Placeholder = Color(0xFF9AA0A6)
    val RejectBorder = Color(0xFFC5CAD3)
    val RejectInk = Color(0xFF5C6773)
    val DisabledBorder = Color(0xFFD5D9E2)
    val DisabledInk = Color(0xFF98A2B3)
}
