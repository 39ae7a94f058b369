/*
 * Holds route patterns with brace placeholders, plus builder functions that fill those
 * placeholders with URL-encoded values. Screens read the values back with dec. The QR route keeps
 * title and payload in separate path segments.
 */
package im.qilin.app.ui

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object Routes {
    const val Login = "login"
    const val Search = "search"
    const val NewGroup = "new-group"
    const val NewChatroom = "new-chatroom"
    const val NewChannel = "new-channel"
    const val AddFriend = "add-friend"
    const val Dialogs = "dialogs"
    const val SettingsSub = "settings/{id}" // generic sub-settings screen
    /**
     * Unlike the other builders, this one inserts id without encoding.
     */
    fun settingsSub(id: String) = "settings/$id"
    const val Qr = "qr/{title}/{payload}"    // QR screen (title and payload encoded)
    const val Contacts = "contacts"
    const val FriendRequests = "friend-requests"
    const val Profile = "profile"
    const val Settings = "settings"
    const val Chat = "chat/{dialogId}?title={title}&kind={kind}&peer={peer}"
    const val ChatInfo = "chat-info/{dialogId}?title={title}&kind={kind}&peer={peer}&avatar={avatar}&muted={muted}"
    const val Proxy = "proxy"
    const val ProfileEdit = "profile-edit"
    const val LoginOther = "login-other"

    /**
     * kind goes in raw, while dialogId, title and peer are encoded; an empty peer yields "peer=".
     */
    fun chat(dialogId: String, title: String, kind: String, peer: String = "") =
        "chat/${enc(dialogId)}?title=${enc(title)}&kind=$kind&peer=${enc(peer)}"

    /**
     * muted is written as the literal true or false.
     */
    fun chatInfo(dialogId: String, title: String, kind: String, peer: String = "", avatar: String = "", muted: Boolean = false) =
        "chat-info/${enc(dialogId)}?title=${enc(title)}&kind=$kind&peer=${enc(peer)}&avatar=${enc(avatar)}&muted=$muted"

    /**
     * Example: qr("My code", "a/b") gives "qr/My+code/a%2Fb". The encoded slash keeps the payload
     * a single path segment.
     */
    fun qr(title: String, payload: String) = "qr/${enc(title)}/${enc(payload)}"

    /**
     * Uses form encoding, so a space becomes '+', and dec turns it back into a space.
     */
    fun enc(s: String): String = URLEncoder.encode(s, StandardCharsets.UTF_8.name())
    fun dec(s: String): String = URLDecoder.decode(s, StandardCharsets.UTF_8.name())
}
