/*
 * Fetches the channel list, turning any thrown error into a null response.
 */
package im.qilin.app.data

internal fun DialogRepository.fetchChannels(token: String): ApiResponse? {
    return try {
        api.request("GET", "/v1/channels", token = token)
    } catch (e: Throwable) {
        null
    }
}
