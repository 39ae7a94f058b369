/*
 * Mic states: a press leaves Idle, an upward swipe locks, and a locked recording survives release.
 */
package im.qilin.app.data

enum class EnterViewMode { Idle, Recording, LockedRecording }
