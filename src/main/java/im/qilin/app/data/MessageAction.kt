/*
 * Long-press menu actions for a message, each with its display label.
 */
package im.qilin.app.data

/**
 * 消息长按菜单动作；label 为显示文本。
 */
enum class MessageAction(val label: String) {
    Reply("回复"),
    Edit("编辑"),
    Copy("复制"),
    Pin("置顶"),
    Select("选择"),
    Forward("转发"),
    Report("举报"),
    Delete("删除"),
}
