/*
 * Fetches system data, turning any thrown error into a null response.
 */
package im.qilin.app.data

internal fun DialogRepository.fetchSystem(token: String): ApiResponse? {
    return try {
        api.request("GET", "/v1/system", token = token)
    } catch (e: Throwable) {
        null
    }
}
