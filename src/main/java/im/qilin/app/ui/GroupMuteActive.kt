package im.qilin.app.ui

/** Whether a group's muteUntil value ("forever", a time, or "" for open) means everyone is muted. */
internal fun groupMuteActive(muteUntil: String): Boolean = muteUntil.isNotBlank()
