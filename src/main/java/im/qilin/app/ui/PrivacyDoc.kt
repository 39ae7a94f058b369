/*
 * Holds the full privacy-policy text as fixed data: an ordered list of blocks, each tagged with a
 * kind and split into text segments that carry a bold flag. The text has no markup, so emphasis
 * lives only in those flags and structure lives only in each block's kind. Nothing here renders,
 * parses or changes the content. Because it is a Kotlin object, the list is built once, the first
 * time the object is accessed, and it is exposed as a read-only List. Its order is the reading
 * order.
 */
package im.qilin.app.ui

/**
 * 隐私与数据使用说明正文（片段结构）。
 */
object PrivacyDoc {
    /**
     * The kind sets a block's role. In the list, UPDATED is used once, as the first block, and
     * SIGN once, as the last. Each LI or OL block holds exactly one item, so a list is a run of
     * consecutive blocks of the same kind. The OL items carry no numerals in their text, so any
     * numbering has to come from their position in that run. A new kind added here affects only
     * whatever code switches on this enum.
     */
    enum class Kind { UPDATED, P, H2, H3, LI, OL, SIGN }

    /**
     * A single run of text that shares one emphasis state. The bold flag defaults to false, so
     * plain runs need only the string. A block's full text is its segments joined in list order,
     * with no separators added. For example, the sentence about the minimum age is three segments:
     * plain text, then a bold "18", then plain text, and together they read as one sentence.
     * Spaces around the bold run must be kept inside the neighbouring strings.
     */
    data class Seg(val text: String, val bold: Boolean = false)
    /**
     * Being a data class, two blocks with the same kind and the same segment contents compare
     * equal, so equality cannot tell apart repeated identical blocks in the list. The type allows
     * an empty segs list, but none of the blocks below uses one. The common LI pattern is a bold
     * label segment followed by a plain segment that starts with a full-width colon.
     */
    data class Block(val kind: Kind, val segs: List<Seg>)

    /**
     * Section numbers are written inside the H2 and H3 heading strings, not computed. Paragraphs
     * also refer to sections by number, such as section 3 for encryption, section 5 for storage
     * pools and section 14 for contact. Inserting or reordering a section therefore means
     * renumbering the headings and updating those in-text references by hand. The date in the
     * first block and the age figure, which appears in two places, are also plain literals, so
     * each copy must be edited on its own.
     */
    val blocks: List<Block> = listOf(
        Block(Kind.UPDATED, listOf(Seg("更新日期：2026年11月3日"))),
        Block(Kind.P, listOf(Seg("麒麟 IM 把隐私当作产品能力的一部分，而不是事后补丁。本条款说明我们收集哪些信息、如何使用、如何保护，以及你如何管理自己的数据。使用麒麟 IM，即表示你理解并同意本条款。"))),

        Block(Kind.H2, listOf(Seg("1. 我们提供服务时会处理什么"))),
        Block(Kind.P, listOf(Seg("为让你登录、发消息、同步多设备、存储媒体并保障帐号安全，麒麟 IM 会处理下列类别的信息（具体以你实际使用的功能为准）："))),
        Block(Kind.LI, listOf(Seg("帐号信息", true), Seg("：注册邮箱、密码（加盐哈希存储，不以明文保存）、显示名、麒麟号、自定义 ID、个人简介、头像、可选生日等。"))),
        Block(Kind.LI, listOf(Seg("通讯与会话元数据", true), Seg("：消息投递所需的标识、时间戳、会话类型、已读/未读相关状态、在线状态、打字状态等。"))),
        Block(Kind.LI, listOf(Seg("消息内容", true), Seg("：视会话类型与加密方式不同（见第 3 节）。"))),
        Block(Kind.LI, listOf(Seg("媒体与文件", true), Seg("：你上传的图片、视频、语音、文件、音乐及其缩略图、容量占用与过期信息。"))),
        Block(Kind.LI, listOf(Seg("设备与安全", true), Seg("：登录会话、设备名、大致活动时间、必要时的 IP、验证码发送记录等。"))),
        Block(Kind.LI, listOf(Seg("本机数据", true), Seg("：浏览器或客户端本地的消息库、媒体缓存、多帐号列表、密钥材料等（主要留在你的设备上）。"))),

        Block(Kind.P, listOf(Seg("我们不以出售用户个人数据牟利，也不基于聊天内容向你投放个性化广告。"))),

        Block(Kind.H2, listOf(Seg("2. 帐号基础信息"))),
        Block(Kind.H3, listOf(Seg("2.1 注册与登录"))),
        Block(Kind.P, listOf(Seg("你使用邮箱注册麒麟 IM。登录、注册、重设密码、注销帐号等敏感操作会向该邮箱发送一次性验证码（有效期以产品提示为准，通常约 10 分钟）。"))),
        Block(Kind.P, listOf(Seg("我们保存："))),
        Block(Kind.LI, listOf(Seg("邮箱地址（登录标识与找回凭证）；"))),
        Block(Kind.LI, listOf(Seg("密码的单向哈希（不可逆还原明文）；"))),
        Block(Kind.LI, listOf(Seg("显示名、头像、个人简介；"))),
        Block(Kind.LI, listOf(Seg("系统分配的"), Seg("麒麟号", true), Seg("，以及你可选设置的"), Seg("自定义 ID", true), Seg("。"))),
        Block(Kind.P, listOf(Seg("目录搜索可能按麒麟号、自定义 ID、邮箱或显示名匹配公开可搜的用户。你可通过资料与隐私相关设置控制他人如何找到你（以客户端实际选项为准）。"))),

        Block(Kind.H3, listOf(Seg("2.2 生日（可选）"))),
        Block(Kind.P, listOf(Seg("生日为可选资料。若填写，须年满 "), Seg("18", true), Seg(" 岁。生日仅用于本人帐号展示与年龄校验，不会展示给好友或其他用户，也不会用于对外个性化推荐。"))),

        Block(Kind.H3, listOf(Seg("2.3 资料可见性"))),
        Block(Kind.P, listOf(Seg("头像、显示名、自定义 ID、个人简介等资料，可能对与你发生会话的用户、群成员或公开目录场景可见。单聊对方的资料页不会展示该会话的媒体/文件索引，以降低附件侧漏风险。"))),

        Block(Kind.H2, listOf(Seg("3. 你的消息"))),
        Block(Kind.H3, listOf(Seg("3.1 单聊与端到端加密"))),
        Block(Kind.P, listOf(Seg("一对一私聊在支持的客户端上使用 "), Seg("OMEMO", true), Seg(" 端到端加密：服务器转发密文，无法读取明文内容。解密密钥保存在你的设备；你可使用「密钥备份」在自有设备间迁移密钥材料。丢失全部设备且无备份时，历史密文可能无法再解密。"))),

        Block(Kind.H3, listOf(Seg("3.2 云端历史与多设备"))),
        Block(Kind.P, listOf(Seg("为支持多点登录与历史同步，部分消息存档及会话策略会保存在服务端。同帐号其它在线设备可通过协议同步；离线设备在重连或打开会话时按服务端锚点补齐。"))),

        Block(Kind.H3, listOf(Seg("3.3 群聊与频道"))),
        Block(Kind.P, listOf(Seg("群消息、频道帖在投递与存档模型上通常由服务端参与存储与分发（与单聊 OMEMO 不同）。群主/管理员可按权限删除或清理成员消息；频道主/管理员可按权限删改帖子。公开群/频道的部分内容可能被未加入用户按产品规则预览。"))),

        Block(Kind.H3, listOf(Seg("3.4 自动删除与清除历史"))),
        Block(Kind.P, listOf(Seg("你（或群管，在权限允许时）可为会话设置定期删除或立即清空。策略与清除锚点以服务端为真源，并通过会话内系统提示同步到各方各端。到期或清除后的内容将按策略从可见历史中移除。"))),

        Block(Kind.H3, listOf(Seg("3.5 草稿"))),
        Block(Kind.P, listOf(Seg("「草稿」会话中的内容主要保存在你的本机；关联上传的媒体按第 5 节计入存储池规则。"))),

        Block(Kind.H3, listOf(Seg("3.6 系统消息与通话结果"))),
        Block(Kind.P, listOf(Seg("系统通知、通话结果等由服务生成或记录必要元数据，用于向你展示服务状态，而非用于构建广告画像。"))),

        Block(Kind.H2, listOf(Seg("4. 通讯录、群与频道"))),
        Block(Kind.LI, listOf(Seg("好友关系", true), Seg("：好友申请、通过/拒绝、拉黑等状态保存在服务端，以便多设备一致。"))),
        Block(Kind.LI, listOf(Seg("群与频道", true), Seg("：名称、说明、成员/订阅关系、角色、公开/私有与邀请设置等会保存在服务端。"))),
        Block(Kind.LI, listOf(Seg("邀请链接", true), Seg("：公开短链或一对一邀请令牌用于入群/订阅；私有一对一邀请按产品设计限制转发与复制。"))),
        Block(Kind.LI, listOf(Seg("我们不会在未经你操作的情况下，读取你手机系统通讯录并擅自上传（若未来提供「匹配通讯录」类功能，会单独说明并征求同意）。"))),

        Block(Kind.H2, listOf(Seg("5. 媒体与文件"))),
        Block(Kind.P, listOf(Seg("媒体对象存储在对象存储中，并与帐号的存储池模型关联："))),
        Block(Kind.LI, listOf(Seg("系统免费池", true), Seg("：原件默认约 7 天后自动删除；缩略图与本机已缓存副本仍可能按规则展示。"))),
        Block(Kind.LI, listOf(Seg("私人文件存储池（付费）", true), Seg("：开通且配额内的原件可持久保存；未开通或配额满时回落免费池。"))),
        Block(Kind.LI, listOf(Seg("为所有人删除", true), Seg("消息时，可按池主规则硬删对应原件并回退配额；「仅为我删除」通常只影响你的可见副本。"))),
        Block(Kind.LI, listOf(Seg("客户端优先使用本机媒体缓存；你可在设置中清理媒体缓存。"))),
        Block(Kind.P, listOf(Seg("转发媒体默认复用原文件标识，不改变初始上传者的池归属；原件过期或被删后，转发副本一同失效。"))),

        Block(Kind.H2, listOf(Seg("6. 设备、会话与本机数据"))),
        Block(Kind.H3, listOf(Seg("6.1 登录会话"))),
        Block(Kind.P, listOf(Seg("设置 →「设备」可查看此设备与其它会话（设备名、最近活动；有时可含 IP）。你可以结束单个其它会话或结束其它全部会话。"))),
        Block(Kind.H3, listOf(Seg("6.2 本机存储"))),
        Block(Kind.P, listOf(Seg("客户端可能在本机保存消息与元数据、媒体缓存、多帐号槽位、偏好设置、密钥与备份相关材料等。清除浏览器数据或卸载应用会导致这些本机数据丢失。"))),
        Block(Kind.H3, listOf(Seg("6.3 日志与运维"))),
        Block(Kind.P, listOf(Seg("为排查故障、防滥用与保障安全，服务端可能短期处理连接日志、错误日志、接口调用元数据等。我们力求最小化，并限制访问范围。"))),

        Block(Kind.H2, listOf(Seg("7. 安全与密钥"))),
        Block(Kind.LI, listOf(Seg("传输层使用加密通道（如 TLS）保护客户端与服务器之间的连接。"))),
        Block(Kind.LI, listOf(Seg("单聊 OMEMO 保护消息明文；请妥善保管设备与密钥备份口令。"))),
        Block(Kind.LI, listOf(Seg("敏感操作（改密、注销等）需邮箱验证码确认。"))),
        Block(Kind.LI, listOf(Seg("请勿向他人泄露验证码、密码或备份口令。"))),

        Block(Kind.H2, listOf(Seg("8. 我们如何使用信息"))),
        Block(Kind.P, listOf(Seg("在适用法律允许的范围内，我们使用上述信息用于："))),
        Block(Kind.OL, listOf(Seg("提供、维护、改进即时通讯与相关功能；"))),
        Block(Kind.OL, listOf(Seg("帐号认证、防欺诈、防滥用与安全告警；"))),
        Block(Kind.OL, listOf(Seg("多设备同步、历史与存储策略执行；"))),
        Block(Kind.OL, listOf(Seg("响应你的设置（如自动通过好友、自动删除、免打扰等）；"))),
        Block(Kind.OL, listOf(Seg("处理举报、投诉与合规义务；"))),
        Block(Kind.OL, listOf(Seg("向你发送与服务相关的通知（如验证码、安全提示）。"))),

        Block(Kind.H2, listOf(Seg("9. 分享与第三方"))),
        Block(Kind.P, listOf(Seg("我们可能在以下有限情形下向他人提供信息："))),
        Block(Kind.LI, listOf(Seg("你主动触发的场景", true), Seg("：例如发消息给对方、加入群/频道、使用邀请链接、举报内容等；"))),
        Block(Kind.LI, listOf(Seg("基础设施服务商", true), Seg("：如云主机、对象存储、邮件发送服务，其处理受合同与安全要求约束，且仅为提供服务所必需；"))),
        Block(Kind.LI, listOf(Seg("法律要求", true), Seg("：在有合法效力的法律程序、政府要求或为保护用户与公众重大权益所必需时；"))),
        Block(Kind.LI, listOf(Seg("业务承继", true), Seg("：合并、收购或资产转让时，按法律要求通知或征求同意。"))),
        Block(Kind.P, listOf(Seg("我们不会向广告商出售你的聊天内容或通讯录。"))),
        Block(Kind.P, listOf(Seg("外链预览（若启用）可能向目标网站发起公开页面请求以生成摘要卡片；打开外链时适用该第三方自己的隐私政策。"))),

        Block(Kind.H2, listOf(Seg("10. 保留与删除"))),
        Block(Kind.LI, listOf(Seg("消息与媒体", true), Seg("：按会话策略、免费池过期、用户删除、群/频道管理操作等规则保留或删除。"))),
        Block(Kind.LI, listOf(Seg("帐号", true), Seg("：你可在设置中注销帐号（危险确认 + 邮箱验证码）。注销后登录凭证失效，个人资料与相关数据将按服务端流程删除或匿名化；部分已发出的群/频道内容、对方仍持有的副本、或法律要求保留的记录可能仍存在。"))),
        Block(Kind.LI, listOf(Seg("备份", true), Seg("：你主动下载的密钥备份由你自行保管；删除帐号不会自动擦除你已导出到本机以外的文件。"))),

        Block(Kind.H2, listOf(Seg("11. 未成年人"))),
        Block(Kind.P, listOf(Seg("麒麟 IM 面向年满 "), Seg("18", true), Seg(" 周岁的用户。未满 18 周岁请勿注册或使用。若我们发现帐号由未成年人注册，可中止服务并删除相关数据。"))),

        Block(Kind.H2, listOf(Seg("12. 你的选择与权利"))),
        Block(Kind.P, listOf(Seg("在适用法律框架下，你通常可以："))),
        Block(Kind.LI, listOf(Seg("访问与更正资料（设置 → 编辑）；"))),
        Block(Kind.LI, listOf(Seg("管理设备会话、修改密码、清理本机媒体缓存；"))),
        Block(Kind.LI, listOf(Seg("设置会话自动删除或清除历史；"))),
        Block(Kind.LI, listOf(Seg("导出/恢复密钥备份（自行保管）；"))),
        Block(Kind.LI, listOf(Seg("注销帐号；"))),
        Block(Kind.LI, listOf(Seg("通过产品内「给我们留言」或第 14 节渠道提出询问。"))),
        Block(Kind.P, listOf(Seg("若你所在地区提供额外法定权利，请通过联系渠道行使，我们将在核实身份后依法处理。"))),

        Block(Kind.H2, listOf(Seg("13. 条款变更"))),
        Block(Kind.P, listOf(Seg("我们可能不时更新本条款。更新后会在客户端「隐私条款」页或服务内提示修订日期。重大变更时，我们会以合理方式提示。继续使用服务即视为接受更新后的条款；若不同意，请停止使用并注销帐号。"))),

        Block(Kind.H2, listOf(Seg("14. 联系我们"))),
        Block(Kind.P, listOf(Seg("隐私相关问题，请通过麒麟 IM 设置中的「给我们留言」，或项目/运营方公布的官方联系邮箱反馈。"))),

        Block(Kind.SIGN, listOf(Seg("—— 麒麟 IM 团队"))),
    )
}
