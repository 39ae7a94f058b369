/*
 * Fetches friend requests, returning null when the request throws anything.
 */
package im.qilin.app.data

internal fun DialogRepository.fetchFriends(token: String): ApiResponse? {
    return try {
        api.request("GET", "/v1/friend-requests", token = token)
    } catch (e: Throwable) {
        null
    }
}
