/*
 * Pairs an HTTP status code with its body text, built by ApiClient.request.
 */
package im.qilin.app.data

data class ApiResponse(val status: Int, val body: String) {
  /**
   * Only 200 to 299 count, so 204 is ok while 301 and 401 are not.
   */
  val ok: Boolean get() = status in 200..299
}
