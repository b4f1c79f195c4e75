package net.ralvimex.scorpioplayer2027.agent

/** Snapshot of the agent server, as the panel shows it. */
data class AgentStatus(
    val running: Boolean = false,
    val port: Int = 0,
    val bind: String = "",
    val mcp: Boolean = false,
    val readOnly: Boolean = false,
    val auth: Boolean = true,
    val activeTokens: Int = 0,
    val requestsTotal: Long = 0,
    val error: String = "",
    val pairCode: String = "",
    val lanAddress: String = "",
)
