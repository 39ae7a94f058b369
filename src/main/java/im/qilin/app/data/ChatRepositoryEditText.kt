package im.qilin.app.data

import org.json.JSONObject

private suspend fun editText(
    repository: ChatRepository,
    payload: JSONObject,
    session: AccountSession
) {
    // Any exception or non-ok response is ignored, so the caller cannot tell whether the edit
    // landed.
    runCatching {
        repository.api.request("POST", "/v1/history/edit", payload.toString(), session.token)
    }
}
