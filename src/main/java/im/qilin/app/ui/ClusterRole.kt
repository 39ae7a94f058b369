package im.qilin.app.ui

/**
 * Place of a bubble in a run of messages from one sender: it decides the corner rounding, the
 * gap above, and which bubble shows the sender name (first) and the avatar (last).
 */
enum class ClusterRole { Alone, First, Middle, Last }
