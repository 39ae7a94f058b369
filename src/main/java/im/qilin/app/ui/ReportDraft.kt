package im.qilin.app.ui

// 举报草稿：被举报目标的类型与 ID、界面标题、被举报内容的快照文本，
// 以及所属会话的上下文（私聊对方、群、频道）。
data class ReportDraft(
    val targetType: String,   // 被举报目标的类型
    val targetId: String,     // 被举报目标的 ID
    val title: String,        // 界面标题
    val snapshot: String = "",// 被举报项的可读摘要
    val peerJid: String = "", // private chat peer
    val groupId: String = "", // group
    val channelId: String = ""// channel
)
