/*
 * Immutable value holding one validated app update offer from the update manifest.
 */
package im.qilin.app.data

data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val notes: String
)
