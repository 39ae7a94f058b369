package im.qilin.app.data

/** 通话信令 kind 的分类辅助。 */
object CallSignaling {

    /** 表示通话结果的信令 kind。 */
    val resultKinds = setOf("call-accept", "call-reject", "call-cancel", "call-hangup", "call-busy", "call-timeout")

    /** 瞬态通话信令 kind。 */
    val ephemeralKinds = setOf("call-invite", "call-ringing", "call-accept", "call-signal")

    /** 是否为通话相关信令（以 `call-` 开头）。 */
    fun isCallKind(kind: String): Boolean = kind.startsWith("call-")

    /** 只有来电邀请才需要展示来电界面。 */
    fun shouldShowIncomingUi(kind: String): Boolean = kind == "call-invite"
}
