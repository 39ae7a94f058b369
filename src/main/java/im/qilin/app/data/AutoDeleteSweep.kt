/*
 * Bundles a dialog id, an hour count and a floor string into one value that equals another only
 * when all three fields match.
 */
package im.qilin.app.data

data class AutoDeleteSweep(val dialogId: String, val hours: Int, val floor: String)
