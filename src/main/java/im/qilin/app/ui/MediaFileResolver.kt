/*
 * Exposes ChatViewModel.peekMedia as a non-suspending (String) -> Any? bound to one view model,
 * returning a File or null for a file id.
 */
package im.qilin.app.ui

import java.io.File
import kotlin.jvm.internal.FunctionReferenceImpl

private class MediaFileResolver(
  model: ChatViewModel,
) : FunctionReferenceImpl(
  1,
  model,
  ChatViewModel::class.java,
  "peekMedia",
  "peekMedia(Ljava/lang/String;)Ljava/io/File;",
  0,
),
  (String) -> Any? {
  override fun invoke(fileId: String): File? = (boundReceiver as ChatViewModel).peekMedia(fileId)
}
