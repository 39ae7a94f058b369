/*
 * Packs an Int under extra "key" and a Serializable under "content", then either broadcasts it
 * with one of two fixed actions or passes it to startService.
 */
package im.qilin.vpn.util

import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.Serializable

/**
 * 消息发送工具类
 * 负责通过广播发送各种消息
 */
object MessageUtil {

    /**
     * 发送消息到服务端
     */
    fun sendMsg2Service(ctx: Context, what: Int, content: Serializable) {
        sendMsg(ctx, "com.v2ray.ang.action.service", what, content)
    }

    /**
     * 发送消息到UI界面
     */
    fun sendMsg2UI(ctx: Context, what: Int, content: Serializable) {
        sendMsg(ctx, "com.v2ray.ang.action.activity", what, content)
    }

    /**
     * 发送消息到测试服务端（直接启动服务，不通过广播）
     */
    fun sendMsg2TestService(ctx: Context, what: Int, content: Serializable) {
        try {
            val intent = Intent().apply {
                putExtra("key", what)
                putExtra("content", content)
            }
            // Exceptions here are caught and only logged, so callers get no sign that no service
            // started.
            ctx.startService(intent)
        } catch (e: Exception) {
            Log.e("VpnApplication", "Failed to send message to test service", e)
        }
    }

    /**
     * 发送消息的通用方法
     */
    private fun sendMsg(ctx: Context, action: String, what: Int, content: Serializable) {
        try {
            val intent = Intent().apply {
                // Receivers filter on this action and read the same two extra names.
                setAction(action)
                putExtra("key", what)
                putExtra("content", content)
            }
            // Any exception, including one from sendBroadcast, is only logged with the action, and
            // the caller gets nothing back.
            ctx.sendBroadcast(intent)
            Log.d("VpnApplication", "MessageUtil: 发送广播，action = $action, key = $what")
        } catch (e: Exception) {
            Log.e("VpnApplication", "Failed to send message with action: $action", e)
        }
    }
}
