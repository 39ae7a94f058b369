package im.qilin.app.call

/** 通话阶段。 */
enum class CallPhase { Idle, Outgoing, Incoming, Connecting, Active, Ended }
