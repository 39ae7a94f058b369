/*
 * Groups the flags, label, sender key and body for one delete request.
 */
package im.qilin.app.data

data class DeleteRequest(
  val bothLabel: String?, val both: Boolean, val adminMode: Boolean, val canUserAll: Boolean,
  val senderKey: String, val body: String,
)
