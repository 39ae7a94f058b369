/*
 * Lists the session's connection states; the connection watcher switches between Online and
 * Offline.
 */
package im.qilin.xmpp

enum class XmppStatus { Idle, Connecting, Online, Offline, Error }
