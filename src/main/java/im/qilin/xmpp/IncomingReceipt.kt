/*
 * Holds a receipt as strings: the message originId, the sender and its kind.
 */
package im.qilin.xmpp

data class IncomingReceipt(val originId: String, val fromBare: String, val kind: String)
