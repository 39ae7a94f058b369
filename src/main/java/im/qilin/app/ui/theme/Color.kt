package im.qilin.app.ui.theme

import androidx.compose.ui.graphics.Color

// 主链接 / 主操作蓝
val TgBlue = Color(0xFF5A8FBB)

// 未读：绿色胶囊；静音：灰色
val brandGreen = Color(0xFF007246)
/**
 * The same value as WebColors.presence.
 */
val UnreadBadgeGreen = Color(0xFF5DC452)
val UnreadBadgeMuted = Color(0xFFB6BDC4)

// 会话气泡：本人 / 对方
val BubbleMe = Color(0xFFDCF8C5)
val BubblePeer = Color(0xFFF2F4F7)

// 服务条/系统通知胶囊
val NoticeCapsule = Color(0xB86B945D)
// 已读勾
val TickGreen = Color(0xFF3EA33A)

// 浅灰文本 / 背景
val HintGray = Color(0xFF8D96A3)
/**
 * These gray and text values are repeated in WebColors; keep both in step.
 */
val BgGray = Color(0xFFF4F4F5)
val textPrimary = Color(0xFF222222)
val textMuted = Color(0xFF707579)
val Danger = Color(0xFFE53935)

val LinkBlue = Color(0xFF3390EC)
