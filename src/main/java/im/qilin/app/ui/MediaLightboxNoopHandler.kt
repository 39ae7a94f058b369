/*
 * Handler that ignores its string argument and always returns null.
 */
package im.qilin.app.ui

internal object MediaLightboxNoopHandler : (String) -> Nothing? {
override fun invoke(it: String): Nothing? {
  return null
}
}
