/*
 * Fetches the dialog list; unlike the sibling calls, any thrown error reaches the caller.
 */
package im.qilin.app.data

internal fun DialogRepository.fetchDialogs(token: String): ApiResponse =
    api.request("GET", "/v1/dialogs", token = token)
