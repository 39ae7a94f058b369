/*
 * Registers the device's push token with the server. register takes the bearer token from
 * SessionStore, builds a JSON body of token, platform and deviceId, posts it through ApiClient,
 * and maps the outcome into a Result. buildRegistrationBody produces the same body without sending
 * it.
 */
package im.qilin.app.data

import org.json.JSONObject

/** 向服务器注册/刷新 FCM token。 */
class PushTokenRegistrar(private val api: ApiClient, private val store: SessionStore) {

    /**
     * POST /v1/devices/push-token（Bearer）。需已登录（有会话）。
     * platform 默认 "android"。
     */
    fun register(fcmToken: String, platform: String = "android"): Result {
        // Without a session, a 401 Result is returned before any network call.
        val token = store.session?.token
            ?: return Result(false, 401, "未登录")
        if (fcmToken.isBlank()) return Result(false, 400, "空 token")
        return try {
            val body = JSONObject()
                .put("token", fcmToken)
                .put("platform", platform)
                .put("deviceId", store.deviceId)
                .toString()
            val resp = api.request("POST", "/v1/devices/push-token", body, token)
            Result(resp.ok, resp.status, if (resp.ok) "ok" else JsonParsers.errorOf(resp.body, "注册失败"))
        } catch (e: Exception) {
            // A status of 0 marks a thrown exception rather than an HTTP response.
            Result(false, 0, e.message ?: "网络错误")
        }
    }

    /** 仅构建请求体。 */
    fun buildRegistrationBody(fcmToken: String, platform: String = "android"): String =
        JSONObject()
            .put("token", fcmToken)
            .put("platform", platform)
            .put("deviceId", store.deviceId)
            .toString()

    data class Result(val ok: Boolean, val status: Int, val message: String)
}
