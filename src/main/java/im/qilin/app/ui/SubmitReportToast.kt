/*
 * Files a report built from a draft plus the chosen reason code, note and attachments, and returns
 * the repository's nullable string result.
 */
package im.qilin.app.ui

internal suspend fun ChatViewModel.submitReportToast(
    draft: ReportDraft,
    reasonCode: String,
    note: String,
    attachments: List<String>,
): String? {
    // The target, peer, group, channel and snapshot fields all come from the draft unchanged.
    return chat.submitReport(
        targetType = draft.targetType,
        targetId = draft.targetId,
        reasonCode = reasonCode,
        note = note,
        peerJid = draft.peerJid,
        groupId = draft.groupId,
        channelId = draft.channelId,
        snapshot = draft.snapshot,
        attachments = attachments,
    )
}
