/*
 * Exposes ChatViewModel.mediaUrl as a (String) -> Any? bound to one view model, mapping a file id
 * to a URL string.
 */
package im.qilin.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class MediaUrlResolver(
  model: ChatViewModel,
) : FunctionReferenceImpl(
  1,
  model,
  ChatViewModel::class.java,
  "mediaUrl",
  "mediaUrl(Ljava/lang/String;)Ljava/lang/String;",
  0,
),
  (String) -> Any? {
  override fun invoke(fileId: String): String = (boundReceiver as ChatViewModel).mediaUrl(fileId)
}
