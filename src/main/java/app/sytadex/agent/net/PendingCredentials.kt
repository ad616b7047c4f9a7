package app.sytadex.agent.net

object PendingCredentials {
    data class Ho(
        val employeeName: String,
        val username: String,
        val password: String,
        val register: Boolean,
    )

    private var pending: Ho? = null

    fun dat(credentials: Ho) {
        pending = credentials
    }

    fun lay(): Ho? {
        val current = pending
        pending = null
        return current
    }
}
