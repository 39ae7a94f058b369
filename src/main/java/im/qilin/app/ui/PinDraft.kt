/*
 * Holds a pin draft's origin id and preview text; notify defaults to true when omitted.
 */
package im.qilin.app.ui

data class PinDraft(val originId: String, val preview: String, val notify: Boolean = true)
