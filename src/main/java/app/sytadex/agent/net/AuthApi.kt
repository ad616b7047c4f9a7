/*
 * Builds the JSON bodies for the registration, login and recovery calls and posts each to its auth
 * path through Http.call without session or installation headers, handing the raw ApiResult back
 * for the caller to parse.
 */
package app.sytadex.agent.net

import org.json.JSONObject

object AuthApi {
    /**
     * The attestation object carries a fixed app version string rather than one read from the
     * build.
     */
    fun register(employeeName: String, username: String, password: String, installId: String, distributionProfileId: String): ApiResult =
        Http.call("POST", "/auth/register", JSONObject()
            .put("employee_name", employeeName)
            .put("username", username)
            .put("password", password)
            .put("installation_id", installId)
            .put("distribution_profile_id", distributionProfileId)
            .put("attestation", JSONObject().put("app_version", "1.0.0")))

    fun login(username: String, password: String, installationFingerprint: String, distributionProfileId: String): ApiResult =
        Http.call("POST", "/auth/login", JSONObject()
            .put("username", username)
            .put("password", password)
            .put("installation_fingerprint", installationFingerprint)
            .put("distribution_profile_id", distributionProfileId))

    /**
     * Sends only the username and profile id, with no password.
     */
    fun recovery(username: String, distributionProfileId: String): ApiResult =
        Http.call("POST", "/auth/recovery", JSONObject()
            .put("username", username)
            .put("distribution_profile_id", distributionProfileId))
}
