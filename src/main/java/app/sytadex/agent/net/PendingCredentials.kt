/*
 * Holds at most one set of entered credentials in memory; take hands it over once and clears it,
 * so a second take returns null.
 */
package app.sytadex.agent.net

object PendingCredentials {
    data class Credentials(
        val employeeName: String,
        val username: String,
        val password: String,
        val register: Boolean,
    )

    private var pending: Credentials? = null

    fun put(credentials: Credentials) {
        pending = credentials
    }

    fun take(): Credentials? {
        val current = pending
        pending = null
        return current
    }
}
