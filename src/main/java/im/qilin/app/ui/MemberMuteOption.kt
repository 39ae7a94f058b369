/*
 * Describes a mute choice by minutes and label, optionally marked forever.
 */
package im.qilin.app.ui

internal data class MemberMuteOption(
    val minutes: Int,
    val label: String,
    val forever: Boolean = false,
)
