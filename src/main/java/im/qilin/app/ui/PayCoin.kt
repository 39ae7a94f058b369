/*
 * Holds one payment coin option: its id, display label and optional icon resource.
 */
package im.qilin.app.ui

internal data class PayCoin(val id: String, val label: String, val icon: Int?)
