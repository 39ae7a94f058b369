package im.qilin.app.ui

/** State of a pending delete confirmation for the given ids. */
data class DeleteConfirm(
    val ids: List<String>,
    val bothLabel: String?,
    val both: Boolean = true,
    val adminMode: Boolean = false,
    val adminAction: String = "selected",
    val canUserAll: Boolean = false,
    val senderKey: String = "",
    val body: String = ""
)
