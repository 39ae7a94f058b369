/*
 * Result of a create call: the dialog, or a message with a handle flag.
 */
package im.qilin.app.data

sealed class CreateResult {
  data class Ok(val dialog: DialogDto) : CreateResult()
  data class Failure(val message: String, val handle: Boolean = false) : CreateResult()
}
