// Stand-in for the native WebRTC engine (org.webrtc), which cannot load on the JVM: plain Kotlin,
// no media is captured, encoded or sent; only the signalling surface behaves like the real one.
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

/** Lists the device's cameras through the framework's [CameraManager]. */
class Camera2Enumerator(context: Context) {
    private val manager: CameraManager? = context.getSystemService(CameraManager::class.java)

    /** Camera ids; empty when the device has no camera. */
    val deviceNames: Array<String>
        get() = runCatching { manager?.cameraIdList }.getOrNull() ?: emptyArray()

    fun isFrontFacing(deviceName: String): Boolean = facing(deviceName) == CameraCharacteristics.LENS_FACING_FRONT

    fun isBackFacing(deviceName: String): Boolean = facing(deviceName) == CameraCharacteristics.LENS_FACING_BACK

    private fun facing(deviceName: String): Int? = runCatching {
        manager?.getCameraCharacteristics(deviceName)?.get(CameraCharacteristics.LENS_FACING)
    }.getOrNull()
}
