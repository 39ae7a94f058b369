package im.qilin.app.data

/** A signed-in device session. */
data class DeviceSession(
    val sid: String,
    val label: String,
    val createdAt: String,
    val lastSeenAt: String,
    val ip: String,
    val current: Boolean,
)
