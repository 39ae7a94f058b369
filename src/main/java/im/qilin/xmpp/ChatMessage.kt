/*
 * Immutable chat message value; data-class equality compares every field.
 */
package im.qilin.xmpp

data class ChatMessage(
    val id: String,
    val from: String,
    val to: String,
    val body: String,
    val encrypted: Boolean,
    val stamp: String,
)
