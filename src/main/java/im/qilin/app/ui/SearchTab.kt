/*
 * Lists the search tabs, each carrying a Chinese label string.
 */
package im.qilin.app.ui

enum class SearchTab(val label: String) {
    Dialogs("会话"),
    Users("用户"),
    Groups("群聊"),
    Channels("频道"),
    Chatrooms("聊天室")
}
