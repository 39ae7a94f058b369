package im.qilin.app.data

/** 当前用户所加入的一个群聊 */
data class ChatroomDto(
    val roomId: String,
    val jid: String,
    val numId: String,
    val publicId: String,
    val ownerId: String,
    val title: String,
    val avatar: String,
    val topic: String,
    val about: String,
    val onlineCount: Int?,
    val canManage: Boolean,
    /** 我在本群的禁言期；"" 表示未被禁言。 */
    val myMuteUntil: String,
    /** 我对本群"清空聊天记录"的裁切时间；"" 表示从未清空。 */
    val historyClearedAt: String,
) {
    /** 供会话列表展示与聊天页打开的联系人视图 */
    fun contact() = ContactRow(
        id = jid,
        title = title,
        subtitle = "自由进出",
        kind = "chatroom",
        peer = jid,
        avatar = avatar,
    )
}
