/*
 * Outcome of an API call: 2xx body, other status, or failure.
 */
package app.sytadex.agent.net

sealed class ApiResult {
    data class Accepted(val body: String) : ApiResult()
    data class Refused(val status: Int, val body: String) : ApiResult()
    data class Unreachable(val detail: String) : ApiResult()
}
